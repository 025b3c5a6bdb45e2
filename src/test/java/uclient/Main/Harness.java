package uclient.Main;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.Callable;

import standin.StandInServer;
import unnamed.ResourceCache;
import unnamed.Widget;

/** Starts UMidlet in MicroEmulator's headless host, pointed by its JAD at a loopback port. */
public final class Harness {

	static File jad(int port) throws IOException {
		File jad = File.createTempFile("uclient", ".jad");
		jad.deleteOnExit();
		Writer writer = new FileWriter(jad);
		// MIDlet-1 names uclient.Main.UMidlet, the class the host starts.
		writer.write("MIDlet-1: uclient, /img/logo.png, uclient.Main.UMidlet\nMIDlet-Name: uclient\n"
				+ "MIDlet-Vendor: uclient\nMIDlet-Version: 1.0\nserverAddress: 127.0.0.1:" + port + "\n");
		writer.close();
		return jad;
	}

	/**
	 * Starts the program in this JVM; a running one is destroyed first by the host. Starts in one
	 * JVM share ResourceCache's instance: it is dropped first, as a restart does.
	 */
	public static ClientCanvas start(int port) throws IOException {
		ResourceCache.getInstance().close();
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--impl",
				"org.microemu.cldc.file.FileSystem", "uclient.Main.UMidlet", "--propertiesjad", jad(port).getPath() });
		return Widget.screen;
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 s), then checks once more, so a condition that
	 * becomes true during the last sleep still passes.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(50);
		if (!condition.call())
			throw new AssertionError("timed out");
	}

	/** Starts the program in its own JVM, with file record stores under home, against a port. */
	static Process startOwnJvm(File home, int port) throws Exception {
		// user.home is set to home so the file record stores live there and a second start against
		// the same home finds them; all output goes to home/log.txt.
		return new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp",
				System.getProperty("java.class.path"), "org.microemu.app.Headless", "--rms", "file", "--appclassloader",
				"system", "uclient.Main.UMidlet", "--propertiesjad", jad(port).getPath())
				.redirectErrorStream(true).redirectOutput(new File(home, "log.txt")).start();
	}

	static File newHome() throws Exception {
		File home = File.createTempFile("home", "");
		// createTempFile only makes a file, so it is deleted and a directory is made under the
		// same unique name.
		home.delete();
		home.mkdir();
		return home;
	}

	/** The stand-in server on a free loopback port, serving a session file from stubs/sessions. */
	public static final class Server {
		public final Vector lines = new Vector();
		public final int port;

		public Server(String session) throws IOException {
			// Port 0 lets the system pick a free port, read back just below.
			final ServerSocket socket = new ServerSocket(0);
			port = socket.getLocalPort();
			final File file = new File("stubs/sessions", session);
			// Bytes written through this stream are dropped; only whole lines passed to println
			// are kept, in lines.
			final StandInServer standIn = new StandInServer(socket, new PrintStream(new OutputStream() {
				public void write(int b) {
				}
			}) {
				public void println(String line) {
					lines.addElement(line);
				}
			});
			new Thread() {
				public void run() {
					try {
						standIn.serve(new FileReader(file), file.getParentFile());
						socket.close();
					} catch (IOException e) {
					}
				}
			}.start();
		}

		/** Waits for the client to send the message the stand-in prints as line. */
		public void await(final String line) throws Exception {
			Harness.await(() -> lines.contains("<- " + line));
		}
	}
}
