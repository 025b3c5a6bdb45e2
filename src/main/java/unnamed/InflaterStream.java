package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class InflaterStream {

	protected DeflateDecoder inflater;

	private InputStream input;

	private byte[] buffer;

	public InflaterStream(final InputStream inputStream, final DeflateDecoder inflater, final int size) {
		final int bufferSize = Math.max(3, 1024);
		this.input = inputStream;
		this.inflater = inflater;
		buffer = new byte[bufferSize];
	}

	public final int available() throws IOException {
		if (inflater == null) {
			throw new IOException();
		}

		return inflater.isFinished() ? 0 : 1;
	}

	public final synchronized void close() throws IOException {
		if (input != null) {
			input.close();
		}
		input = null;
	}

	private byte[] singleByte = new byte[1];

	public final int readByte() throws IOException {
		final int bytesRead;
		if ((bytesRead = read(singleByte, 0, 1)) > 0) {
			return singleByte[0] & 0xff;
		} else {
			return -1;
		}
	}

	public final int read(final byte[] buffer, final int offset, final int length) throws IOException {
		if (inflater == null) {
			throw new IOException();
		}

		if (length == 0) {
			return 0;
		}

		int numberOfBytes;
		while ((numberOfBytes = inflater.read(buffer, offset, length)) <= 0) {
			if (inflater.isFinished()) {
				return -1;
			} else if (inflater.needsInput()) {
				final InflaterStream stream = this;
				if (stream.input == null) {
					throw new IOException();
				} else {
					int readCount;
					final int bytesRead;
					if ((readCount = stream.input.available()) > 0) {
						if (stream.buffer.length < readCount) {
							readCount = stream.buffer.length;
						}

						bytesRead = stream.input.read(stream.buffer, 0, readCount);
					} else {
						bytesRead = stream.input.read(stream.buffer, 0, 1);
					}

					if (bytesRead < 0) {
						throw new IOException();
					} else {
						stream.inflater.addInput(stream.buffer, 0, bytesRead);
					}
				}
			} else {
				throw new RuntimeException();
			}
		}
		return numberOfBytes;
	}
}
