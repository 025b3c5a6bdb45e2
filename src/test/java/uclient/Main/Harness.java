package uclient.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.Callable;

import unnamed.Widget;

/** Starts UMidlet in MicroEmulator's headless host, pointed by its JAD at a loopback port. */
final class Harness {

	static File jad(int port) throws IOException {
		File jad = File.createTempFile("uclient", ".jad");
		jad.deleteOnExit();
		Writer writer = new FileWriter(jad);
		writer.write("MIDlet-1: uclient, /img/logo.png, uclient.Main.UMidlet\nMIDlet-Name: uclient\n"
				+ "MIDlet-Vendor: uclient\nMIDlet-Version: 1.0\nserverAddress: 127.0.0.1:" + port + "\n");
		writer.close();
		return jad;
	}

	/** Starts the program in this JVM; a running one is destroyed first by the host. */
	static ClientCanvas start(int port) throws IOException {
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", "uclient.Main.UMidlet", "--propertiesjad", jad(port).getPath() });
		return Widget.screen;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(50);
		if (!condition.call())
			throw new AssertionError("timed out");
	}
}
