/*
 * Reads the header of a DEFLATE dynamic-Huffman block and builds the literal/length and distance
 * code trees from it. readTables is a resumable state machine. When the BitReader runs short it
 * returns false and keeps state and index, so the caller adds input and calls again. It returns
 * true once every code length is known. The code-length alphabet arrives first in a fixed permuted
 * order, and its own HuffmanTree then decodes the run-length coded lengths.
 */
package unnamed;

import java.io.IOException;

final class DynamicHuffmanTree {
    /**
     * Indexed by symbol minus 16. Symbol 16 repeats the previous length 3-6 times (2 extra bits),
     * 17 repeats zero 3-10 times (3 bits), and 18 repeats zero 11-138 times (7 bits).
     */
    private static final int[] repeatBase = {3, 3, 11};
    private static final int[] repeatExtraBits = {2, 3, 7};

    private HuffmanTree codeLengthTree;
    private byte[] lengths;
    private byte[] codeLengths;
    private int state;
    private int literalCount;
    private int distanceCount;
    private int codeLengthCount;
    private int totalCount;
    private int repeatCode;
    private byte lastLength;
    private int index;

    /**
     * Position i of the header gives the code length of code-length symbol codeLengthOrder[i].
     * Entries not sent stay zero.
     */
    private static final int[] codeLengthOrder = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4,
        12, 3, 13, 2, 14, 1, 15
    };

    public DynamicHuffmanTree() {}

    public final boolean readTables(BitReader reader) throws IOException {
        while (true) {
            switch (state) {
                // Cases fall through with no break, so one call moves through as many states as
                // the input allows. Five bits of 29 give 286 literal/length codes.
                case 0:
                    literalCount = reader.peekBits(5);
                    if (literalCount < 0) return false;
                    literalCount += 257;
                    reader.dropBits(5);
                    state = 1;
                case 1:
                    distanceCount = reader.peekBits(5);
                    if (distanceCount < 0) return false;
                    distanceCount++;
                    reader.dropBits(5);
                    totalCount = literalCount + distanceCount;
                    lengths = new byte[totalCount];
                    state = 2;
                case 2:
                    codeLengthCount = reader.peekBits(4);
                    if (codeLengthCount < 0) return false;
                    codeLengthCount += 4;
                    reader.dropBits(4);
                    codeLengths = new byte[19];
                    index = 0;
                    state = 3;
                case 3:
                    // index survives a false return, so already-read code lengths are not read
                    // twice.
                    while (index < codeLengthCount) {
                        int val = reader.peekBits(3);
                        if (val < 0) return false;
                        reader.dropBits(3);
                        codeLengths[codeLengthOrder[index]] = (byte) val;
                        index++;
                    }
                    codeLengthTree = new HuffmanTree(codeLengths);
                    codeLengths = null;
                    index = 0;
                    state = 4;
                case 4:
                    {
                        int symbol;
                        // Symbols 0-15 are plain lengths, with ~15 masking to zero. A negative
                        // result (no input) or a repeat symbol 16-18 ends the loop.
                        while (((symbol = codeLengthTree.decodeSymbol(reader)) & ~15) == 0) {
                            lengths[index++] = lastLength = (byte) symbol;
                            if (index == totalCount) {
                                return true;
                            }
                        }
                        if (symbol < 0) return false;
                        if (symbol >= 17) {
                            lastLength = 0;
                        } else if (index == 0) {
                            throw new IOException();
                        }
                        repeatCode = symbol - 16;
                        // State 5 breaks out of the switch to the repeat handling below. Resuming
                        // in state 5 reads only the extra bits, not the symbol again.
                        state = 5;
                        break;
                    }
                case 5:
                    break;
                default:
                    continue;
            }
            // Repeat code: read the extra bits and fill in the repeated length
            int extraBits = repeatExtraBits[repeatCode];
            int extra = reader.peekBits(extraBits);
            if (extra < 0) return false;
            reader.dropBits(extraBits);
            int times = extra + repeatBase[repeatCode];
            // A run may not pass the end of the tables: at index 280 of 286, a run of 10 is
            // rejected.
            if (index + times > totalCount) {
                throw new IOException();
            }
            while (times-- > 0) {
                lengths[index++] = lastLength;
            }
            if (index == totalCount) {
                return true;
            }
            state = 4;
        }
    }

    /**
     * Valid only after readTables returned true. The first literalCount lengths are literals and the
     * rest are distances.
     */
    public final HuffmanTree getLiteralTree() throws IOException {
        byte[] literal = new byte[literalCount];
        System.arraycopy(lengths, 0, literal, 0, literalCount);
        return new HuffmanTree(literal);
    }

    public final HuffmanTree getDistanceTree() throws IOException {
        byte[] distance = new byte[distanceCount];
        System.arraycopy(lengths, literalCount, distance, 0, distanceCount);
        return new HuffmanTree(distance);
    }
}
