/*
 * Builds a canonical Huffman decoding table from per-symbol code lengths of up to 15 bits and
 * decodes symbols from a BitReader. Each table entry packs symbol << 4 | code length, and the
 * first 512 entries are indexed by the next 9 input bits. A negative entry instead holds a negated
 * sub-table start and the bit count to peek for longer codes. The static initializer builds the
 * DEFLATE fixed literal/length tree (288 symbols) and distance tree (32 five-bit symbols).
 */
package unnamed;

import java.io.IOException;

final class HuffmanTree {
	private short[] codeTable;

	private static final String NIBBLE_REVERSED = "\0\10\4\14\2\12\6\16\1\11\5\15\3\13\7\17";

	// Reverses the 16-bit code nibble by nibble through a lookup table.
	private static short reverseBits(final int code) {
		return (short) ((NIBBLE_REVERSED.charAt(code & 0xf) << 12)
				| (NIBBLE_REVERSED.charAt(code >> 4 & 0xf) << 8)
				| (NIBBLE_REVERSED.charAt(code >> 8 & 0xf) << 4) | NIBBLE_REVERSED.charAt(code >> 12));
	}

	HuffmanTree(final byte[] codeLengths) throws IOException {
		buildTable(codeLengths);
	}

	private void buildTable(final byte[] codeLengths) throws IOException {
		// Lengths of zero or below are skipped, and a length above 15 would overrun these 16-slot
		// arrays.
		final int[] blCount = new int[16];
		final int[] nextCode = new int[16];
		for (int i = 0; i < codeLengths.length; i++) {
			final byte bits;
			if ((bits = codeLengths[i]) > 0) {
				blCount[bits]++;
			}
		}

		int code = 0;
		int tableSize = 512;
		for (int bits = 1; bits <= 15; bits++) {
			nextCode[bits] = code;
			// Codes are kept left-aligned in 16 bits, so each length-b code takes 1 << (16 - b) of
			// the space. A complete set sums to exactly 65536, for example two 1-bit codes at
			// 32768 each.
			code += blCount[bits] << 16 - bits;
			if (bits >= 10) {
				// Counts the 9-bit prefixes (128-wide blocks under mask 0x1ff80) newly reached by
				// codes of this length, adding 2^(bits - 9) sub-table slots for each one.
				tableSize += (code & 0x1ff80) - (nextCode[bits] & 0x1ff80) >> 16 - bits;
			}
		}

		if (code != 65536) {
			throw new IOException();
		}

		codeTable = new short[tableSize];
		int nextSubTable = 512;
		// Codes longer than 9 bits point into secondary tables stored after the first 512 entries.
		for (int bits = 15; bits >= 10; bits--) {
			final int end = code & 0x1ff80;
			code -= blCount[bits] << 16 - bits;
			// Each step of 128 is one 9-bit prefix. Going from the longest length down gives a
			// shared prefix the length of its longest codes.
			for (int start = code & 0x1ff80, i = start; i < end; i += 128) {
				codeTable[reverseBits(i)] = (short) (-nextSubTable << 4 | bits);
				nextSubTable += 1 << bits - 9;
			}
		}

		for (int i = 0; i < codeLengths.length; i++) {
			final byte bits;
			if ((bits = codeLengths[i]) != 0) {
				code = nextCode[bits];
				int h;
				// A short code fills every 9-bit index whose low bits match it, stepping by 1 <<
				// bits. For example, a 7-bit code fills 4 slots.
				if (bits <= 9) {
					h = reverseBits(code);
					do {
						codeTable[h] = (short) (i << 4 | bits);
						h += 1 << bits;
					} while (h < 512);
				} else {
					int j;
					h = j = reverseBits(code);
					j &= 511;
					final short subTableEntry = codeTable[j];
					final int subTableEnd = 1 << (subTableEntry & 0xf);
					final int subTableStart = -(subTableEntry >> 4);
					do {
						codeTable[subTableStart | h >> 9] = (short) (i << 4 | bits);
						h += 1 << bits;
					} while (h < subTableEnd);
				}

				// The next code of the same length is one step of 1 << (16 - bits) further on.
				nextCode[bits] = code + (1 << 16 - bits);
			}
		}
	}

	/**
	 * Returns the symbol after dropping its bits, or -1 when too few bits are buffered. A negative
	 * peekBits result is read as a shortage.
	 */
	final int decodeSymbol(final BitReader reader) {
		int subTable;
		int symbol;
		final int i;

		if ((i = reader.peekBits(9)) >= 0) {
			if ((symbol = codeTable[i]) >= 0) {
				reader.dropBits(symbol & 0xf);
				return symbol >> 4;
			} else {
				subTable = -(symbol >> 4);
				final int tail;
				if ((tail = reader.peekBits(symbol & 0xf)) >= 0) {
					symbol = codeTable[subTable | tail >> 9];
					reader.dropBits(symbol & 0xf);
					return symbol >> 4;
				} else {
					// Near the end of input, whatever bits remain are peeked, and the entry is
					// accepted only if its length fits within them.
					final int lookahead = reader.getAvailableBits();
					final int peeked = reader.peekBits(lookahead);
					if (((symbol = codeTable[subTable | peeked >> 9]) & 0xf) <= lookahead) {
						reader.dropBits(symbol & 0xf);
						return symbol >> 4;
					} else {
						return -1;
					}
				}
			}
		} else {
			final int n = reader.getAvailableBits();
			final int peeked = reader.peekBits(n);
			if ((symbol = codeTable[peeked]) >= 0 && (symbol & 0xf) <= n) {
				reader.dropBits(symbol & 0xf);
				return symbol >> 4;
			} else {
				return -1;
			}
		}
	}

	static HuffmanTree fixedLiteralTree;
	static HuffmanTree fixedDistanceTree;
	static {
		try {
			final byte[] codeLengths = new byte[288];
			int i = 0;
			while (i < 144)
				codeLengths[i++] = 8;
			while (i < 256)
				codeLengths[i++] = 9;
			while (i < 280)
				codeLengths[i++] = 7;
			while (i < 288)
				codeLengths[i++] = 8;
			fixedLiteralTree = new HuffmanTree(codeLengths);
			final byte[] distanceLengths = new byte[32];
			i = 0;
			while (i < 32)
				distanceLengths[i++] = 5;
			fixedDistanceTree = new HuffmanTree(distanceLengths);
		} catch (final IOException e) {
			// Lengths 8, 9, 7 and 8 over 144, 112, 24 and 8 symbols sum to exactly 65536, as do 32
			// five-bit codes, so neither build should throw.
			throw new RuntimeException(e.getMessage());
		}
	}
}
