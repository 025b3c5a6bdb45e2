package uclient.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;

/** The resource cache in the record store, the cache size, media playing and a failed write. */
public class ResourcesTest {

	/** Runs a session against the program in its own JVM until the client sends lastLine. */
	private static Vector runInOwnJvm(File home, String session, String lastLine) throws Exception {
		// The server starts first because its port goes into the JAD of the child JVM.
		Harness.Server server = new Harness.Server(session);
		Process process = Harness.startOwnJvm(home, server.port);
		try {
			server.await(lastLine);
		} finally {
			process.destroy();
			process.waitFor();
		}
		// Index 0 of the lines is the client's handshake, which is why the comparisons below start
		// at 1.
		return server.lines;
	}

	/** stubs/sessions/resources.txt, a restart, then resources-kept.txt. */
	@Test
	public void storedEntriesSurviveARestartUntilDeletedOrWiped() throws Exception {
		// Both runs share this home directory, so the second run starts with the record stores the
		// first one left.
		File home = Harness.newHome();
		Vector lines = runInOwnJvm(home, "resources.txt", "121 keys kind=3 \"greeting\"");
		String[] first = { "108 image cached \"red\" has=1", "108 image cached \"blue\" has=0",
				"120 stored kind=2 \"beep\" has=1", "120 stored kind=2 \"beep2\" has=0",
				"120 stored kind=3 \"greeting\" has=1", "110 images \"red\"", "121 keys kind=2 \"beep\"" };
		for (int i = 0; i < first.length; i++)
			assertEquals("<- " + first[i], lines.elementAt(i + 1));

		// The second run begins with red, beep and greeting still listed from the first run. Its
		// last lines list no images and no kind-3 keys, showing the entries it deleted.
		lines = runInOwnJvm(home, "resources-kept.txt", "121 keys kind=3");
		String[] second = { "119 request kind=1 \"blue\"", "110 images \"red\"", "121 keys kind=2 \"beep\"",
				"121 keys kind=3 \"greeting\"", "108 image cached \"red\" has=0", "120 stored kind=2 \"beep\" has=0",
				"110 images \"red\"", "110 images", "121 keys kind=3" };
		for (int i = 0; i < second.length; i++)
			assertEquals("<- " + second[i], lines.elementAt(i + 1));
	}

	/** stubs/sessions/cache-size.txt: two entries at most, the least recently used one goes. */
	@Test
	public void cacheSizeEvictsTheLeastRecentlyUsedAndTheAnswerShowsTheImage() throws Exception {
		Harness.Server server = new Harness.Server("cache-size.txt");
		// Runs in this JVM so the active screen's widgets can be read.
		final ClientCanvas canvas = Harness.start(server.port);
		server.await("119 request kind=1 \"red\"");
		// Waits for widget 21 to become 24 wide, which the test takes as the image being shown.
		Harness.await(() -> canvas.getActiveScreen().findChildById(21, true).getWidth() == 24);
		// blue and green are never asked for, so they were answered from the cache.
		assertFalse(server.lines.contains("<- 119 request kind=1 \"blue\""));
		assertFalse(server.lines.contains("<- 119 request kind=1 \"green\""));
	}

	/** Media too big for the 1 MB file record store: it stays in memory and the server gets 111. */
	@Test
	public void failedRecordStoreWriteIsAnsweredWith111() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Process process = Harness.startOwnJvm(Harness.newHome(), server.getLocalPort());
		Socket socket = server.accept();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// Skips the 9 bytes the client sends first, then writes command 33 by hand.
		in.readFully(new byte[9]);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeByte(33);
		out.writeUTF("big");
		out.writeUTF("audio/x-wav");
		out.writeByte(1);
		out.writeByte(0);
		// The media is 2 << 20 = 2,097,152 bytes, twice the 1 MB record store, so storing it must
		// fail.
		out.writeInt(2 << 20);
		out.write(new byte[2 << 20]);
		// Command 35 with kind 2 and the name "big" is expected to produce a 120 line. It arrives
		// only after the 111 that reports the failed write.
		out.writeByte(35);
		out.writeByte(2);
		out.writeUTF("big");
		out.flush();
		assertEquals(111, in.readUnsignedByte());
		assertEquals(120, in.readUnsignedByte());
		assertEquals(2, in.readByte());
		assertEquals("big", in.readUTF());
		assertEquals(0, in.readByte());
		process.destroy();
		process.waitFor();
		server.close();
	}

	/** Clips opened and started through javax.sound, so media plays on a machine without audio. */
	static final Vector clips = new Vector();

	public static final class TestMixers extends MixerProvider {
		/**
		 * A single mixer info is offered, and getMixer ignores which one is asked for.
		 */
		private final Mixer.Info info = new Mixer.Info("test", "", "", "") {
		};

		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] { info };
		}

		public Mixer getMixer(Mixer.Info which) {
			// getLine hands out a logging Clip, and getMaxLines returns NOT_SPECIFIED. Every other
			// mixer method answers true, 0 or null by its return type.
			return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] { Mixer.class }, (p, m, a) -> {
				if (m.getName().equals("getLine"))
					return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] { Clip.class }, (c, cm, ca) -> {
						clips.addElement(cm.getName());
						// Every Clip method is logged by name, and it returns false when the
						// return type is boolean and null otherwise.
						return cm.getReturnType() == boolean.class ? Boolean.FALSE : null;
					});
				if (m.getName().equals("getMaxLines"))
					return AudioSystem.NOT_SPECIFIED;
				return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null;
			});
		}
	}

	/** stubs/sessions/media.txt: "beep" is cached and plays; "chime" is asked for and plays on arrival. */
	@Test
	public void mediaPlaysWhenCachedAndIsAskedForWhenNot() throws Exception {
		// clips is static and shared, so it is cleared before this test's calls are counted.
		clips.clear();
		Harness.Server server = new Harness.Server("media.txt");
		Harness.start(server.port);
		server.await("119 request kind=2 \"chime\"");
		Harness.await(() -> clips.size() >= 8);
		// The first three calls play "beep". flush and close follow because ByteStore closes the
		// previous player before the next play. The last three calls play "chime" once it arrives.
		assertEquals("[open, addLineListener, start, flush, close, open, addLineListener, start]", clips.toString());
		// "beep" is never asked for because it was already cached.
		assertFalse(server.lines.contains("<- 119 request kind=2 \"beep\""));
	}
}
