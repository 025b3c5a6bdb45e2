/*
 * Opens a socket connection through the MIDP Connector and offers typed big-endian reads and
 * writes over it. Writes go into an 8 KB in-memory buffer through dataOut and reach the socket
 * only when flush(true) runs. Reads go through dataIn over a PrefetchInputStream, so
 * beginBuffering and endBuffering must bracket any stretch of input meant to pass through its
 * inflater. Most methods hand exceptions to rethrow, so checked ones escape without being
 * declared.
 */
package uclient.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import unnamed.PrefetchInputStream;

public final class SocketClient {
	
	private String host;
	private SocketConnection connection;
	private InputStream input = null;
	/**
	 * Sits between the raw socket input and dataIn; beginBuffering and endBuffering switch its
	 * mode.
	 */
	private PrefetchInputStream filter = null;
	private DataInputStream dataIn = null;
	
	private OutputStream output = null;
	/**
	 * Holds every written byte until flush(true); nothing reaches the socket before that.
	 */
	private ByteArrayOutputStream buffer = null;
	private DataOutputStream dataOut = null;
	
	public SocketClient(String address) {
		host = address;
		try {
			// The address is expected as host:port; false asks the implementation not to raise
			// timeout exceptions.
			connection = (SocketConnection) Connector.open("socket://" + host,
					Connector.READ_WRITE, false);
			input = connection.openInputStream();
			output = connection.openOutputStream();
			
			filter = new PrefetchInputStream(input);
			dataIn = new DataInputStream(filter);
			
			buffer = new ByteArrayOutputStream(8192);
			dataOut = new DataOutputStream(buffer);
		} catch (Throwable e) {
			// Any failure, checked or not, leaves the constructor as is, so the caller never gets
			// a half-opened client.
			throw rethrow(e);
		}
	}

	/**
	 * Closes input, output and connection in that order; an exception from one is swallowed and
	 * the rest are still closed.
	 */
	public final void disconnect() {
		try {
			if (input != null) {
				input.close();
				input = null;
			}
		} catch (Exception exception) {
		}
		try {
			if (output != null) {
				output.close();
				output = null;
			}
		} catch (Exception exception) {
		}
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (Exception exception) {
		}
	}

	public final void flush(boolean force) {
		try {
			// With force false, or nothing buffered, this returns without touching the socket;
			// otherwise the buffer is emptied before the bytes are written.
			if (!force || buffer.size() == 0) return;
			byte[] data = buffer.toByteArray();
	        buffer.reset();
	        output.write(data);
			output.flush();
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void writeByte(int v) {
		try {
			dataOut.writeByte(v);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void writeShort(int v) {
		try {
			dataOut.writeShort(v);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void writeInt(int v) {
		try {
			dataOut.writeInt(v);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void writeUTF(String s) {
		try { 
			// DataOutputStream writes a two-byte length and then modified UTF-8, so a string
			// encoding to more than 65535 bytes fails here.
			dataOut.writeUTF(s);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public final void writeBytes(byte[] bytes) throws IOException {
		dataOut.write(bytes);
	}
	
	public final void writeRange(byte[] bytes, int offset, int length) throws IOException {
		dataOut.write(bytes, offset, length);
	}

	public final int readUnsignedByte() throws IOException {
		// Returns 0 to 255, or -1 at end of stream, where readByte and the other fixed-size reads
		// throw instead.
		return dataIn.read();
	}
	public final byte readByte() {
		try{
			return dataIn.readByte();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final short readShort() throws IOException {
		return dataIn.readShort();
	}

	public final int readInt() throws IOException {
		return dataIn.readInt();
	}
	
	public final long readLong() throws IOException {
		return dataIn.readLong();
	}

	public final String readUTF() {
		try{
			return dataIn.readUTF();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void readFullyRange(byte[] buffer, int offset, int length) throws IOException {
		dataIn.readFully(buffer, offset, length);
	}
	
	public final void readFully(byte[] buffer) throws IOException {
		dataIn.readFully(buffer);
	}
	
	public final void beginBuffering() {
		filter.startBuffering();
	}

	public final void endBuffering(boolean clearWindow) throws IOException {
		filter.finishBuffering(clearWindow);
		
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so no ClassCastException occurs and the original
		// throwable escapes. The method never returns normally; its RuntimeException return type
		// only lets callers write throw rethrow(e) so the compiler treats the catch block as
		// ending.
		throw (T) thrown;
	}
	
}
