/*
 * Stand-in for the client's application server, written for trying the client on this machine;
 * it holds no application of its own. It listens on loopback, prints the client's handshake,
 * sends what a session file says and prints each message the client sends, decoded as
 * uclient.Main.ClientCanvas writes it (file bodies and snapshots shown by their length).
 *
 * Usage: java -cp target/classes standin.StandInServer <port> <session file>
 *
 * A session file is a list of tokens; '#' starts a comment that runs to the end of the line.
 *   i8 n, i16 n, i32 n, i64 n   a big-endian value (i8 takes 0..255 too)
 *   utf "text"                  a writeUTF string; \" \\ \n and octal escapes as in Java
 *   file path                   i32 length, then the bytes of the file (relative to the session)
 *   deflate ... end 38 | end 39 the values between, followed by 38 or 39, sent as command 37 and
 *                               raw DEFLATE; a section after one that ended in 38 is compressed
 *                               against the window the client keeps
 *   wait                        waits for the client's next message
 *   sleep ms                    pauses
 *   close                       closes the connection
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.Deflater;

public final class StandInServer {

	private final ServerSocket server;
	private final PrintStream out;
	private Socket socket;
	private int received = 0;
	private int waited = 0;
	private byte[] window = new byte[0];

	public StandInServer(ServerSocket server, PrintStream out) {
		this.server = server;
		this.out = out;
	}

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getByName("127.0.0.1"));
		File session = new File(args[1]);
		new StandInServer(server, System.out).serve(new FileReader(session), session.getAbsoluteFile().getParentFile());
		server.close();
	}

	/**
	 * Accepts one client, sends the session, then prints what the client sends until it closes the
	 * connection.
	 */
	public void serve(Reader session, File base) throws IOException {
		socket = server.accept();
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] handshake = new byte[9];
		in.readFully(handshake);
		DataInputStream h = new DataInputStream(new java.io.ByteArrayInputStream(handshake));
		out.println("<- handshake " + h.readUnsignedByte() + " " + h.readUnsignedByte() + " " + h.readUnsignedByte() + " "
				+ h.readUnsignedByte() + " " + h.readUnsignedByte() + " screen " + h.readShort() + "x" + h.readShort());
		Thread reader = new Thread() {
			public void run() {
				try {
					while (true) {
						String message = decode(in);
						synchronized (StandInServer.this) {
							out.println("<- " + message);
							received++;
							StandInServer.this.notifyAll();
						}
					}
				} catch (IOException e) {
					out.println("<- closed");
				}
			}
		};
		reader.start();
		try {
			send(session, base, new DataOutputStream(socket.getOutputStream()));
			reader.join();
		} catch (InterruptedException e) {
		}
		socket.close();
	}

	private void send(Reader session, File base, DataOutputStream socketOut) throws IOException, InterruptedException {
		StreamTokenizer tokens = new StreamTokenizer(session);
		tokens.resetSyntax();
		tokens.wordChars(33, 255);
		tokens.whitespaceChars(0, 32);
		tokens.quoteChar('"');
		tokens.commentChar('#');
		ByteArrayOutputStream section = null;
		DataOutputStream target = socketOut;
		while (tokens.nextToken() != StreamTokenizer.TT_EOF) {
			String word = tokens.sval;
			if (word.equals("wait")) {
				socketOut.flush();
				synchronized (this) {
					while (received <= waited)
						wait();
					waited++;
				}
			} else if (word.equals("sleep")) {
				socketOut.flush();
				Thread.sleep(Long.parseLong(next(tokens)));
			} else if (word.equals("close")) {
				socketOut.flush();
				socket.close();
				return;
			} else if (word.equals("deflate")) {
				section = new ByteArrayOutputStream();
				target = new DataOutputStream(section);
			} else if (word.equals("end")) {
				int end = Integer.parseInt(next(tokens));
				section.write(end);
				socketOut.write(37);
				socketOut.write(deflate(section.toByteArray(), end == 38));
				target = socketOut;
			} else if (word.equals("i8")) {
				target.writeByte(Integer.parseInt(next(tokens)));
			} else if (word.equals("i16")) {
				target.writeShort(Integer.parseInt(next(tokens)));
			} else if (word.equals("i32")) {
				target.writeInt((int) Long.parseLong(next(tokens)));
			} else if (word.equals("i64")) {
				target.writeLong(Long.parseLong(next(tokens)));
			} else if (word.equals("utf")) {
				target.writeUTF(next(tokens));
			} else if (word.equals("file")) {
				File file = new File(base, next(tokens));
				byte[] data = new byte[(int) file.length()];
				InputStream stream = new FileInputStream(file);
				new DataInputStream(stream).readFully(data);
				stream.close();
				target.writeInt(data.length);
				target.write(data);
			} else {
				throw new IOException("line " + tokens.lineno() + ": unknown token " + word);
			}
		}
		socketOut.flush();
	}

	private static String next(StreamTokenizer tokens) throws IOException {
		tokens.nextToken();
		return tokens.sval;
	}

	/**
	 * Raw DEFLATE of one section; it is compressed against the bytes the client still holds when
	 * the previous section ended in 38, and the window is kept or dropped the same way here.
	 */
	private byte[] deflate(byte[] data, boolean keep) {
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		if (window.length > 0)
			deflater.setDictionary(window);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (!deflater.finished())
			result.write(chunk, 0, deflater.deflate(chunk));
		deflater.end();
		if (keep) {
			byte[] kept = new byte[Math.min(32768, window.length + data.length)];
			int fromWindow = kept.length - data.length;
			if (fromWindow > 0) {
				System.arraycopy(window, window.length - fromWindow, kept, 0, fromWindow);
				System.arraycopy(data, 0, kept, fromWindow, data.length);
			} else {
				System.arraycopy(data, data.length - kept.length, kept, 0, kept.length);
			}
			window = kept;
		} else {
			window = new byte[0];
		}
		return result.toByteArray();
	}

	/** Reads one client message and returns it as a line of text. */
	private static String decode(DataInputStream in) throws IOException {
		int command = in.readUnsignedByte();
		StringBuffer line = new StringBuffer().append(command);
		switch (command) {
			case 100:
				line.append(" submit screen=").append(in.readShort()).append(" button=").append(in.readShort());
				return values(in, line);
			case 114:
				line.append(" command screen=").append(in.readShort()).append(" command=").append(in.readByte());
				return values(in, line);
			case 42:
				line.append(" script screen=").append(in.readShort()).append(" tag=").append(in.readByte()).append(' ');
				return value(in, line, in.readByte()).toString();
			case 101:
				return line.append(" action screen=").append(in.readShort()).append(" action=").append(quote(in.readUTF())).toString();
			case 102:
				return line.append(" checkbox screen=").append(in.readShort()).append(" object=").append(in.readShort()).append(" value=").append(in.readByte()).toString();
			case 103:
			case 104:
				return line.append(command == 103 ? " list" : " dropdown").append(" screen=").append(in.readShort()).append(" object=").append(in.readShort()).append(" value=").append(in.readInt()).toString();
			case 106:
				return line.append(" stop frame screen=").append(in.readShort()).append(" object=").append(in.readShort()).toString();
			case 108:
				return line.append(" image cached ").append(quote(in.readUTF())).append(" has=").append(in.readByte()).toString();
			case 110:
				line.append(" images");
				return strings(in, line, in.readByte());
			case 111:
				return line.append(" failure").toString();
			case 112:
				return line.append(" result ").append(quote(in.readUTF())).append(' ').append(quote(in.readUTF())).toString();
			case 113:
				line.append(" param slot=").append(in.readShort());
				if (in.readByte() == 0)
					return line.append(" has=0").toString();
				return line.append(" has=1 ").append(quote(in.readUTF())).toString();
			case 115:
				return line.append(" popup event=").append(in.readShort()).append(" button=").append(in.readByte()).toString();
			case 116:
				return line.append(" file ").append(quote(in.readUTF())).append(" ok=").append(in.readByte()).toString();
			case 118:
				line.append(" device");
				for (int i = in.readByte(); i > 0; i--)
					line.append(' ').append(in.readUTF()).append('=').append(quote(in.readUTF()));
				return line.toString();
			case 119:
				return line.append(" request kind=").append(in.readByte()).append(' ').append(quote(in.readUTF())).toString();
			case 120:
				return line.append(" stored kind=").append(in.readByte()).append(' ').append(quote(in.readUTF())).append(" has=").append(in.readByte()).toString();
			case 121:
				line.append(" keys kind=").append(in.readByte());
				return strings(in, line, in.readShort());
			case 122:
				line.append(" properties");
				for (int i = in.readByte(); i > 0; i--) {
					line.append(' ').append(in.readUTF());
					line.append(in.readByte() == 0 ? " has=0" : " has=1 " + quote(in.readUTF()));
				}
				return line.toString();
			default:
				throw new IOException("unknown message " + command);
		}
	}

	private static String strings(DataInputStream in, StringBuffer line, int count) throws IOException {
		for (int i = 0; i < count; i++)
			line.append(' ').append(quote(in.readUTF()));
		return line.toString();
	}

	private static String values(DataInputStream in, StringBuffer line) throws IOException {
		for (int i = in.readShort(); i > 0; i--) {
			line.append(" [").append(in.readShort());
			int tag = in.readByte();
			line.append(" tag ").append(tag).append(' ');
			if (tag == 5 || tag == 3 || tag == 22) {
				line.append(in.readInt());
			} else if (tag == 2) {
				line.append(in.readByte());
			} else if (tag == 6) {
				line.append(quote(in.readUTF()));
			} else if (tag == 12) {
				line.append(skip(in, in.readInt())).append(" bytes");
			} else if (tag == 13) {
				if (in.readByte() == 0)
					line.append("none");
				else
					line.append(quote(in.readUTF())).append(' ').append(skip(in, in.readInt())).append(" bytes");
			} else if (tag == 23) {
				value(in, line, in.readByte());
			} else {
				throw new IOException("unknown tag " + tag);
			}
			line.append(']');
		}
		return line.toString();
	}

	private static int skip(DataInputStream in, int length) throws IOException {
		in.readFully(new byte[length]);
		return length;
	}

	/** A value: 1 UTF, 2 i32, 3 a table of key and value pairs, 4 a vector; both end with 0. */
	private static StringBuffer value(DataInputStream in, StringBuffer line, int type) throws IOException {
		if (type == 1)
			return line.append(quote(in.readUTF()));
		if (type == 2)
			return line.append(in.readInt());
		if (type != 3 && type != 4)
			throw new IOException("unknown value type " + type);
		line.append(type == 3 ? '{' : '[');
		for (int t = in.readByte(), count = 0; t != 0; t = in.readByte(), count++) {
			if (count > 0)
				line.append(", ");
			value(in, line, t);
			if (type == 3)
				value(in, line.append('='), in.readByte());
		}
		return line.append(type == 3 ? '}' : ']');
	}

	private static String quote(String s) {
		return '"' + s + '"';
	}
}
