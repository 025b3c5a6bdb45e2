package uclient.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Persistent params, device info, app properties, redirect, vibrate, shutdown, compressed sections, socket ranges. */
public class SessionTest {

	private static String lineStarting(Harness.Server server, String start) {
		// Returns the first received line that starts with the given text, or null when there is
		// none.
		for (int i = 0; i < server.lines.size(); i++)
			if (((String) server.lines.elementAt(i)).startsWith("<- " + start))
				return (String) server.lines.elementAt(i);
		return null;
	}

	/** stubs/sessions/params.txt */
	@Test
	public void paramsDeviceInfoAndAppPropertiesAreAnswered() throws Exception {
		Harness.Server server = new Harness.Server("params.txt");
		Harness.start(server.port);
		// The 122 line is awaited, and the assertions read earlier lines by index, from 1 because
		// index 0 is the handshake.
		Harness.await(() -> lineStarting(server, "122") != null);
		assertEquals("<- 113 param slot=5 has=0", server.lines.elementAt(1));
		assertEquals("<- 113 param slot=5 has=1 \"remember me\"", server.lines.elementAt(2));
		assertEquals("<- 113 param slot=6 has=0", server.lines.elementAt(3));
		// Slot -1 answers with the device id.
		assertEquals("<- 113 param slot=-1 has=1 \"" + UMidlet.deviceId + "\"", server.lines.elementAt(4));
		String device = lineStarting(server, "118");
		// Only the start and end of the device line are compared, so the values from MEMORY onward
		// up to SMS are not checked.
		assertTrue(device, device.startsWith("<- 118 device UID=\"" + UMidlet.deviceId + "\" PLATFORM=\"" + UMidlet.platform + "\" PARTNER=\"0\" MEMORY=\""));
		assertTrue(device, device.endsWith("SMS=\"1\" FILESYSTEM=\"1\" POINTER=\"11\" CT=\"\" PJID=\"4\""));
		// Each requested property name is answered with has and its value. A name the JAD lacks
		// gets has=0.
		assertEquals("<- 122 properties serverAddress has=1 \"127.0.0.1:" + server.port + "\" partnerID has=0 "
				+ "microedition.io.file.FileConnection.version has=1 \"1.0\" no.such.name has=0", lineStarting(server, "122"));
	}

	/** A server socket of the test sends 28 to the stand-in on stubs/sessions/redirected.txt. */
	@Test
	public void redirectReconnectsAndReportsTheFirstAddress() throws Exception {
		Harness.Server second = new Harness.Server("redirected.txt");
		ServerSocket first = new ServerSocket(0);
		Harness.start(first.getLocalPort());
		Socket socket = first.accept();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		in.readFully(new byte[9]);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeByte(28);
		out.writeUTF("127.0.0.1:" + second.port);
		out.flush();
		// After command 28 the client closes this connection, so the read hits end of stream.
		assertEquals(-1, in.read());
		Harness.await(() -> lineStarting(second, "118") != null);
		assertEquals("<- handshake 117 0 0 14 109 screen 176x220", second.lines.elementAt(0));
		String device = lineStarting(second, "118");
		// The device line sent to the second server reports the first address as HH.
		assertTrue(device, device.endsWith(" HH=\"127.0.0.1:" + first.getLocalPort() + "\" PJID=\"4\""));
		socket.close();
		first.close();
	}

	@Test
	public void vibrateReachesTheDisplayAndShutdownClosesTheProgram() throws Exception {
		ServerSocket server = new ServerSocket(0);
		final ClientCanvas canvas = Harness.start(server.getLocalPort());
		final Device device = DeviceFactory.getDevice();
		final int[] vibrated = { 0 };
		// The proxy records vibrate's argument and forwards every call to the real device. The
		// finally block puts that device back for later tests.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (p, m, a) -> {
			if (m.getName().equals("vibrate"))
				vibrated[0] = ((Integer) a[0]).intValue();
			return m.invoke(device, a);
		}));
		try {
			Socket socket = server.accept();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			in.readFully(new byte[9]);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// Command 30 with the short 400 is expected to reach vibrate. Command 17 then closes
			// the connection and sets canvas.stopped.
			out.writeByte(30);
			out.writeShort(400);
			out.writeByte(17);
			out.flush();
			assertEquals(-1, in.read());
			assertEquals(400, vibrated[0]);
			Harness.await(() -> canvas.stopped);
			socket.close();
			server.close();
		} finally {
			DeviceFactory.setDevice(device);
		}
	}

	/** stubs/sessions/compressed.txt */
	@Test
	public void screenDefinedInOneCompressedSectionIsShownFromTheNext() throws Exception {
		Harness.Server server = new Harness.Server("compressed.txt");
		final ClientCanvas canvas = Harness.start(server.port);
		Harness.await(() -> lineStarting(server, "118") != null);
		// Screen 1, with child 10, is active once the 118 line has arrived.
		assertEquals(1, canvas.getActiveScreen().getId());
		assertTrue(canvas.getActiveScreen().findChildById(10, true) != null);
	}

	@Test
	public void rangesAreWrittenFromAndReadIntoTheirOffsets() throws Exception {
		ServerSocket server = new ServerSocket(0);
		// The connection waits in the server's backlog, so accept can come after the client is
		// built.
		SocketClient client = new SocketClient("127.0.0.1:" + server.getLocalPort());
		Socket socket = server.accept();
		// Offset 2 and length 3 send bytes 3, 4 and 5.
		client.writeRange(new byte[] { 1, 2, 3, 4, 5 }, 2, 3);
		client.flush(true);
		byte[] sent = new byte[3];
		new DataInputStream(socket.getInputStream()).readFully(sent);
		assertArrayEquals(new byte[] { 3, 4, 5 }, sent);
		socket.getOutputStream().write(new byte[] { 6, 7 });
		byte[] got = new byte[4];
		// Offset 2 and length 2 fill got[2] and got[3] with 6 and 7, leaving the first two bytes
		// at 0.
		client.readFullyRange(got, 2, 2);
		assertArrayEquals(new byte[] { 0, 0, 6, 7 }, got);
		client.disconnect();
		socket.close();
		server.close();
	}
}
