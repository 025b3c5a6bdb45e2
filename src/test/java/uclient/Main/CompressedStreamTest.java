/*
 * Checks that compressed sections are read back through SocketClient as their inflated bytes, with
 * plain bytes before, between and after them read normally. On the wire, each section is the plain
 * byte 37 followed by raw DEFLATE data, and its inflated content ends with 38 or 39. payload and
 * deflate build the sections, serve writes the whole stream from a background thread over
 * loopback, and readSection reads one section between beginBuffering and endBuffering. The last
 * two tests drive DeflateDecoder and PrefetchInputStream directly, without a socket.
 */
package uclient.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.Deflater;

import org.junit.Test;

import unnamed.DeflateDecoder;
import unnamed.PrefetchInputStream;

/** Compressed sections (37 ... 38/39) read through SocketClient over a loopback socket. */
public class CompressedStreamTest {

	private static byte[] payload(int size, int seed, int end) {
		byte[] data = new byte[size];
		for (int i = 0; i < size - 1; i++)
			data[i] = (byte) ("section " + seed + " line " + (i / 17)).charAt(i % 17 % 10);
		data[size - 1] = (byte) end;
		return data;
	}

	/**
	 * nowrap true gives raw DEFLATE with no zlib header or checksum. A dictionary lets the output
	 * refer back to those bytes as if they came just before data.
	 */
	private static byte[] deflate(byte[] data, byte[] dictionary, boolean nowrap) {
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, nowrap);
		if (dictionary != null)
			deflater.setDictionary(dictionary);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// After finish(), deflate keeps filling chunk and returns how many bytes it wrote, until
		// the whole input is flushed.
		while (!deflater.finished())
			out.write(chunk, 0, deflater.deflate(chunk));
		return out.toByteArray();
	}

	/** Serves the bytes on a loopback port and returns a SocketClient connected to it. */
	private static SocketClient serve(final byte[] stream) throws IOException {
		// Port 0 asks the system for a free port, and getLocalPort later reports it.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					Socket socket = server.accept();
					OutputStream out = socket.getOutputStream();
					out.write(stream);
					out.flush();
					// Keeps the connection open for two seconds so the client can read the whole
					// stream before this side closes. Exceptions here are dropped, so a failure
					// shows up only in the client's reads.
					Thread.sleep(2000);
					socket.close();
					server.close();
				} catch (Exception e) {
				}
			}
		}.start();
		return new SocketClient("127.0.0.1:" + server.getLocalPort());
	}

	private static void readSection(SocketClient client, byte[] expected, boolean keep) throws IOException {
		// The marker 37 is read as a plain byte before buffering starts.
		assertEquals(37, client.readByte());
		client.beginBuffering();
		byte[] got = new byte[expected.length];
		// Between beginBuffering and endBuffering, reads return inflated bytes. keep goes to
		// endBuffering negated, and the second section depends on the first being kept.
		client.readFully(got);
		assertArrayEquals(expected, got);
		client.endBuffering(!keep);
	}

	@Test
	public void sectionsInflateAndPlainBytesFollow() throws IOException {
		// first and second share seed 1, so their lines match. second's 70000 bytes run far past
		// the 32 KiB DEFLATE window, which makes its inflation go well beyond the dictionary.
		byte[] first = payload(300, 1, 38);
		byte[] second = payload(70000, 1, 38);
		byte[] third = payload(5000, 3, 39);
		byte[] fourth = payload(40, 4, 38);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(37);
		stream.write(deflate(first, null, true));
		stream.write(9);
		stream.write(37);
		// the second section is compressed against the first: it reads the kept window
		stream.write(deflate(second, first, true));
		// Plain bytes 1, 0 and 5 are read back as the big-endian short 256 followed by the byte 5.
		stream.write(new byte[] { 1, 0, 5 });
		stream.write(37);
		stream.write(deflate(third, null, true));
		stream.write(37);
		stream.write(deflate(fourth, null, true));
		stream.write(17);

		SocketClient client = serve(stream.toByteArray());
		readSection(client, first, true);
		assertEquals(9, client.readByte());
		readSection(client, second, true);
		assertEquals(256, client.readShort());
		assertEquals(5, client.readByte());
		// third is not kept, and fourth is compressed without a dictionary, so it must still
		// inflate after third's window is dropped.
		readSection(client, third, false);
		readSection(client, fourth, true);
		assertEquals(17, client.readByte());
		client.disconnect();
	}

	@Test
	public void zlibWrappedSectionIsRejected() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(37);
		stream.write(deflate(payload(200, 5, 38), null, false));
		SocketClient client = serve(stream.toByteArray());
		assertEquals(37, client.readByte());
		client.beginBuffering();
		// A zlib-wrapped section is expected to make readFully throw an IOException rather than
		// return bytes.
		try {
			client.readFully(new byte[200]);
			fail("a zlib header is not raw DEFLATE");
		} catch (IOException expected) {
		}
		client.disconnect();
	}

	@Test
	public void inputAddedAtAnOffsetIsInflatedFromThere() throws IOException {
		byte[] data = payload(300, 6, 38);
		byte[] section = deflate(data, null, true);
		// The section starts five zero bytes into input, so addInput must begin inflating at the
		// given offset and not at index 0.
		byte[] input = new byte[5 + section.length];
		System.arraycopy(section, 0, input, 5, section.length);
		DeflateDecoder decoder = new DeflateDecoder();
		decoder.addInput(input, 5, section.length);
		byte[] got = new byte[300];
		assertEquals(300, decoder.read(got, 0, 300));
		assertArrayEquals(data, got);
	}

	@Test
	public void bytesHeldAfterASectionAreAllCountedAtTheEndOfTheSource() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(deflate(payload(300, 7, 38), null, true));
		// Three plain bytes follow the compressed data. Bytes fetched past the section while
		// inflating must come back after finishBuffering.
		stream.write(new byte[] { 1, 2, 3 });
		PrefetchInputStream in = new PrefetchInputStream(new ByteArrayInputStream(stream.toByteArray()));
		in.startBuffering();
		new DataInputStream(in).readFully(new byte[300]);
		in.finishBuffering(false);
		byte[] got = new byte[4];
		// All three trailing bytes come back in one read, and got[3] keeps its initial 0.
		assertEquals(3, in.read(got, 0, 4));
		assertArrayEquals(new byte[] { 1, 2, 3, 0 }, got);
	}
}
