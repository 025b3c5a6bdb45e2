/*
 * Hands out buffered input bits least-significant first, as DEFLATE decoding reads them, or whole
 * bytes once aligned. addInput installs a chunk only after the previous one is used up. peekBits
 * refills 16 bits at a time and returns -1 when the chunk is exhausted, so callers retry after
 * adding more input. dropBits consumes what peekBits showed, and read copies aligned bytes
 * straight from the input.
 */
package unnamed;

final class BitReader {
    private byte[] input;
    private int inputPos = 0;
    private int inputEnd = 0;
    private int bitBuffer = 0;
    private int bitCount = 0;

    public final int peekBits(int n) {
        // One refill adds 16 bits, so bitCount plus 16 must reach n. Two bytes are read at once
        // because addInput and read keep the number of unread input bytes even.
        if (bitCount < n) {
            if (inputPos == inputEnd) {
                return -1;
            }
            // Read 16 bits
            int low = input[inputPos++] & 0xFF;
            int high = input[inputPos++] & 0xFF;
            bitBuffer |= (low | high << 8) << bitCount;
            bitCount += 16;
        }
        // Returns the low n bits without consuming them: with buffer 0b10110 and n 3 the result is
        // 0b110.
        return bitBuffer & (1 << n) - 1;
    }

    public final void dropBits(int n) {
        bitBuffer >>>= n;
        bitCount -= n;
    }

    public final int getAvailableBits() { return bitCount; }

    public final int available() {
        // Whole bytes left: unread input plus the complete bytes still held in the bit buffer.
        return inputEnd - inputPos + (bitCount >> 3);
    }

    public final void alignToByte() {
        // Drops the bits left over from a partly used byte: with bitCount 13, 5 bits go and 8
        // remain.
        bitBuffer >>= bitCount & 7;
        bitCount &= ~7;
    }

    public final boolean isExhausted() {
        return inputPos == inputEnd;
    }

    public final int read(byte[] out, int offset, int length) {
        if (length < 0) {
            throw new IllegalStateException();
        }
        // Byte copies need alignment, so alignToByte must run before read.
        if ((bitCount & 7) != 0) {
            throw new IllegalStateException();
        }

        int bytesRead = 0;
        // Bytes already moved into the bit buffer come out first, keeping the byte order.
        while (bitCount > 0 && length > 0) {
            out[offset++] = (byte) bitBuffer;
            bitBuffer >>>= 8;
            bitCount -= 8;
            length--;
            bytesRead++;
        }

        if (length == 0) {
            return bytesRead;
        }

        int available = inputEnd - inputPos;
        if (length > available) {
            length = available;
        }

        System.arraycopy(input, inputPos, out, offset, length);
        inputPos += length;

        // If an odd number of input bytes remains, one is moved into the bit buffer so peekBits
        // can keep reading pairs.
        if ((inputPos - inputEnd & 1) != 0) {
            bitBuffer = input[inputPos++] & 0xFF;
            bitCount = 8;
        }

        return bytesRead + length;
    }

    public BitReader() {}

    public final void addInput(byte[] data, int offset, int length) {
        if (this.inputPos < inputEnd) {
            throw new IllegalStateException();
        }

        int end = offset + length;
        if (offset < 0 || offset > end || end > data.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // An odd-length chunk puts its first byte in the bit buffer so the rest has even length
        // for the paired reads in peekBits.
        if ((length & 1) != 0) {
            bitBuffer |= (data[offset++] & 0xFF) << bitCount;
            bitCount += 8;
        }

        this.input = data;
        this.inputPos = offset;
        this.inputEnd = end;
    }
}
