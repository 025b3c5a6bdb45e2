/*
 * Checks how the client starts, with each test acting as the server itself through a ServerSocket.
 * With nothing listening on its port, the client shows an error screen with Retry and Exit soft
 * keys, and Retry connects again and sends a nine-byte handshake. A device UID, read back from a
 * program started in its own JVM, is the same on two starts that share one home folder.
 */
package uclient.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import unnamed.StatusBar;

public class StartTest {

	@Test
	public void withoutServerTheErrorScreenOffersRetryAndExit() throws Exception {
		// Port 0 lets the OS choose a free port, and closing it at once leaves that port with no
		// listener, so the first connection fails.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		final ClientCanvas canvas = Harness.start(port);
		Harness.await(() -> canvas.getActiveScreen() != null);
		StatusBar screen = canvas.getActiveScreen();
		assertEquals(-666, screen.getId());
		assertEquals("Retry", screen.getSoftKey(1).getText());
		assertEquals("Exit", screen.getSoftKey(2).getText());

		// Retry (left soft key) connects again and sends the handshake
		ServerSocket server = new ServerSocket(port);
		// The listener is bound before the key press so that the retried connection has something
		// to accept.
		canvas.keyPressed(-6);
		Socket socket = server.accept();
		byte[] handshake = new byte[9];
		// readFully blocks until all nine bytes arrive, or throws EOFException if the client
		// closes first.
		new DataInputStream(socket.getInputStream()).readFully(handshake);
		assertEquals(117, handshake[0]);
		assertEquals(109, handshake[4]);
		socket.close();
		server.close();
		// Closing without any answer makes the client fail again, and waiting for a different
		// screen object shows that a new error screen was built.
		Harness.await(() -> canvas.getActiveScreen() != null && canvas.getActiveScreen() != screen);
		assertEquals(-666, canvas.getActiveScreen().getId());
	}

	/** Starts the program in its own JVM with file record stores under home and asks for its UID. */
	private static String deviceIdOfStart(File home) throws Exception {
		ServerSocket server = new ServerSocket(0);
		Process process = Harness.startOwnJvm(home, server.getLocalPort());
		try {
			Socket socket = server.accept();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The handshake is skipped unchecked; after the reply byte come a count byte and that
			// many pairs of modified-UTF-8 strings.
			in.readFully(new byte[9]);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeByte(26);
			out.flush();
			assertEquals(118, in.readUnsignedByte());
			String uid = null;
			for (int i = in.readByte(); i > 0; i--) {
				String key = in.readUTF();
				String value = in.readUTF();
				// If no pair is keyed UID, null is returned and the caller's startsWith throws
				// NullPointerException.
				if (key.equals("UID"))
					uid = value;
			}
			return uid;
		} finally {
			// The child JVM is ended in finally, even when an assertion fails, before the next
			// start uses the same home.
			process.destroy();
			process.waitFor();
			server.close();
		}
	}

	@Test
	public void deviceIdIsKeptAcrossStarts() throws Exception {
		File home = Harness.newHome();
		String first = deviceIdOfStart(home);
		assertTrue(first, first.startsWith("0."));
		// Both starts read the same home, so equal values show the id was kept rather than made
		// again.
		assertEquals(first, deviceIdOfStart(home));
	}
}
