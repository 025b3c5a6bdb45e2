/*
 * Decodes a DEFLATE stream incrementally. Callers push compressed bytes with addInput and pull
 * output with read, which first drains the sliding window and then advances a numbered state
 * machine until no step makes progress and the window is empty. Block headers choose stored,
 * fixed-Huffman or dynamic-Huffman decoding, and decodeBlock writes Huffman literals and
 * back-references into the window. Every step peeks bits before dropping them, so when input runs
 * short nothing is consumed and the saved state resumes on the next read.
 */
package unnamed;

import java.io.IOException;

public final class DeflateDecoder
{
    /**
     * Current step: 2 header, 3 and 4 stored-block length fields, 5 stored data, 6 dynamic table
     * read, 7 to 10 Huffman symbol and extra-bit phases, 12 done.
     */
    private int state;
    /**
     * Set from the last header; once true, the next visit to state 2 moves to done instead of
     * reading another header.
     */
    private boolean finalBlock;
    /**
     * Extra bits still owed for the pending length or distance, kept across calls so states 8 and
     * 10 can resume.
     */
    private int extraBits;
    private int matchLength;
    private int matchDistance;
    /**
     * Bytes left to copy from the current stored block.
     */
    private int remaining;

    public BitReader bitInput;
    private SlidingWindow window;
    private DynamicHuffmanTree dynamicTree;
    private HuffmanTree literalTree;
    private HuffmanTree distanceTree;


    /**
     * Base match lengths for codes 257 to 285, indexed by code minus 257; with LENGTH_EXTRA, code
     * 265 has base 11 and one extra bit, giving 11 or 12.
     */
    private static final int[] LENGTH_BASE =
    {
	3, 4, 5, 6, 7, 8, 9, 10, 11, 13,
	15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
	67, 83, 99, 115,
	131, 163, 195, 227, 258
    };

    private static final int[] LENGTH_EXTRA =
    {
	0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
	1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
	4, 4, 4, 4, 5, 5, 5, 5, 0
    };
    /**
     * Base distances for codes 0 to 29; with DIST_EXTRA, code 4 has base 5 and one extra bit,
     * covering 5 and 6.
     */
    private static final int[] DIST_BASE =
    {
	1, 2, 3, 4, 5, 7, 9, 13, 17, 25,
	33, 49, 65, 97, 129, 193, 257, 385, 513, 769,
	1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
    };

    private static final int[] DIST_EXTRA =
    {
	0, 0, 0, 0, 1, 1, 2, 2, 3, 3,
	4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
	9, 9, 10, 10, 11, 11, 12, 12, 13, 13,
    };

    public DeflateDecoder()
    {
	this.bitInput = new BitReader();
	window = new SlidingWindow();

	state = 2; // READ_HEADER

    }

    /**
     * Output can still be waiting in the window after the final block is decoded, so the done
     * state alone is not enough.
     */
    public final boolean isFinished()
    {

	if (state == 12 && window.size() == 0) // DONE
	{
	    return true;

	}
	else
	{
	    return false;
	}
    }

    public final int getRemainingInput()
    {
	return bitInput.available();
    }


    public final int read(byte[] outData, int off, int len)
	throws IOException
    {

	if (len == 0)
	{
	    return 0;
	}

	// off > off + len is true for a negative len and for an int overflow of off + len, which the
	// length test alone would miss.
	if (off < 0 || off + len > outData.length || off > off + len)
	{
	    throw new ArrayIndexOutOfBoundsException();
	}


	int cnt = 0;
	boolean progressed;


	do
	{

	    // Buffered output is handed out before any new decoding, so the state machine only steps
	    // when the caller still wants bytes.
	    int count = window.readTo(outData, off, len);

	    off += count;
	    cnt += count;
	    len -= count;


	    if (len == 0)
	    {
		return cnt;
	    }


	    switch (state)
	    {
		case 2: // READ_HEADER
		{
		    if (finalBlock)
		    {
			state = 12; // DONE
			progressed = false;
		    }
		    else
		    {
			// Bit 0 is the final-block flag and the upper two bits pick the block type; a type
			// value of 3 is rejected below.
			int header = bitInput.peekBits(3);
			if (header < 0)
			{
			    progressed = false;
			}
			else
			{
			    bitInput.dropBits(3);
			    finalBlock = (header & 1) != 0;
			    switch (header >> 1)
			    {
				case 0: // STORED_BLOCK
				{
				    // Stored blocks start on a byte boundary, so the rest of the current byte is
				    // skipped before the length.
				    bitInput.alignToByte();
				    state = 3; // LEN_FIELD
				    break;
				}
				case 1: // FIXED_HUFFMAN
				{
				    literalTree =
					HuffmanTree.fixedLiteralTree;

				    distanceTree =
					HuffmanTree.fixedDistanceTree;

				    state = 7;
				    break;
				}
				case 2: // DYNAMIC_HUFFMAN
				{
				    dynamicTree =
					new DynamicHuffmanTree();
				    state = 6;
				    break;
				}
				default:
				{
				    throw new IOException();
				}
			    } // switch

			    progressed = true;
			}

		    }

		    break;
		}
		case 3: // LEN_FIELD
		{
		    // A negative peek means fewer than 16 bits are buffered; nothing is dropped and the
		    // state stays, so the next call retries.
		    remaining = bitInput.peekBits(16);
		    if (remaining < 0)
		    {
			progressed = false;
			break;
		    }
		    else
		    {
			bitInput.dropBits(16);
			state = 4; // NLEN_FIELD
			// fall through
		    }
		}
		case 4: // NLEN_FIELD
		{
		    int lenComplement = bitInput.peekBits(16);
		    if (lenComplement < 0)
		    {
			progressed = false;
			break;
		    }
		    else
		    {
			bitInput.dropBits(16);
			// The second field must be the one's complement of the length, e.g. a length of 5
			// needs 0xFFFA.
			if (lenComplement != (remaining ^ 0xffff))
			{
			    throw new IOException();
			}
			state = 5; // STORED_DATA
			// fall through
		    }
		}
		case 5: // STORED_DATA
		{
		    // A partial copy keeps state 5 and counts as progress only while input remains.
		    int inflated = window.fillFrom(bitInput, remaining);
		    remaining -= inflated;
		    if (remaining == 0)
		    {
			state = 2; // READ_HEADER
			progressed = true;
		    }
		    else
		    {
			progressed = !bitInput.isExhausted();
		    }
		    break;
		}
		case 6: // DYNAMIC_HUFFMAN
		{
		    if (!dynamicTree.readTables(bitInput))
		    {
			progressed = false;
			break;
		    }
		    else
		    {
			literalTree = dynamicTree.getLiteralTree();
			distanceTree = dynamicTree.getDistanceTree();
			state = 7;
			// fall through
		    }
		}
		case 7: // HUFFMAN
		case 8: // HUFFMAN_LENBITS
		case 9: // HUFFMAN_DIST
		case 10: // HUFFMAN_DISTBITS
		{
		    progressed = decodeBlock();

		    break;
		}
		case 12: // DONE
		{
		    progressed = false;
		    break;
		}
		default:
		{
		    throw new IllegalStateException();
		}
	    }

	}
	while (progressed || window.size() > 0);

	// Reached when a step made no progress and the window is empty; cnt may then be short of the
	// request because input ran out or the stream ended.
	return cnt;
    }


    public final void readRemainingInput(byte[] dest, int off, int len)
	throws IOException
    {

	if (len > bitInput.available())
	{
	    throw new IOException();
	}

	bitInput.alignToByte();

	bitInput.read(dest, off, len);
    }

    public final boolean needsInput()
    {
	return bitInput.isExhausted();
    }

    /**
     * With completely false only the header state and final flag are cleared; window contents and
     * trees are kept.
     */
    public final void reset(boolean completely)
    {
	state = 2; // READ_HEADER
	finalBlock = false;
	if (completely)
	{
	    window.reset();
	    dynamicTree = null;
	    literalTree = null;
	    distanceTree = null;
	}

    }

    public final void addInput(byte[] input, int off, int len)
    {
	bitInput.addInput(input, off, len);
    }

    /**
     * Decodes while at least 258 bytes of window space are free, so the longest match always fits.
     * Returns true when space runs low or the block ends, false when input runs short; state is
     * set to 8 or 10 before peeking extra bits, so a short read resumes at that step using
     * matchLength and matchDistance kept in fields.
     */
    private boolean decodeBlock()
	throws IOException
    {

	// Huffman Constants
	final int END_OF_BLOCK = 256;
	final int MAX_LENGTH = 258;


	int freeSpace = window.remaining();

	while (freeSpace >= MAX_LENGTH)
	{

	    int token;

	    switch (state)
	    {
		case 7: //			 HUFFMAN
		{

		    // A negative symbol has its high bits set, so it leaves the literal loop and is caught
		    // by the token < 0 test below.
		    token = literalTree.decodeSymbol(bitInput);
		    // literal value is < 256
		    while ((token & ~0xff) == 0)
		    {
			window.writeByte(token);


			freeSpace--;
			if (freeSpace < MAX_LENGTH)
			{
			    return true;
			}
			token = literalTree.decodeSymbol(bitInput);
		    } // while((token &~0xff)==0)

		    if (token <= END_OF_BLOCK)
		    {

			if (token < 0)
			{
			    return false;
			}


			// Symbol 256 ends the block: the trees are dropped and the next header is read.
			distanceTree = null;
			literalTree = null;
			state = 2; // READ_HEADER
			return true;
		    } // if (token <= END_OF_BLOCK)
		    // length code

		    try
		    {
			// Symbols above 285 fall outside the tables and become an IOException.
			matchLength = LENGTH_BASE[token - 257];
			extraBits = LENGTH_EXTRA[token - 257];
		    }
		    catch(ArrayIndexOutOfBoundsException dummy)
		    {
			throw new IOException();
		    }

		    // fall through
		}
		case 8: //HUFFMAN_LENBITS
		{
		    if (extraBits > 0)
		    {
			state = 8; // HUFFMAN_LENBITS
			token = bitInput.peekBits(extraBits);
			if (token < 0)
			{
			    return false;
			}
			bitInput.dropBits(extraBits);
			matchLength += token;
		    }
		    state = 9; // HUFFMAN_DIST


		    // fall through
		}
		case 9: // HUFFMAN_DIST
		{
		    token = distanceTree.decodeSymbol(bitInput);
		    if (token < 0)
		    {
			return false;
		    }

		    try
		    {

			// Distance symbols of 30 or more fall outside the tables and become an IOException.
			matchDistance = DIST_BASE[token];
			extraBits = DIST_EXTRA[token];
		    }
		    catch(ArrayIndexOutOfBoundsException dummy)
		    {
			throw new IOException();
		    }

		    // fall through
		}
		case 10: // HUFFMAN_DISTBITS
		{
		    if (extraBits > 0)
		    {
			state = 10; // HUFFMAN_DISTBITS
			token = bitInput.peekBits(extraBits);
			if (token < 0)
			{
			    return false;
			}
			bitInput.dropBits(extraBits);
			matchDistance += token;
		    }
		    break;
		}
		default:
		{
		    throw new IllegalStateException();
		}
	    }

	    // Copies matchLength bytes from matchDistance back in the window, then returns to literal
	    // decoding.
	    window.copyBack(matchLength, matchDistance);
	    freeSpace -= matchLength;
	    state = 7; // HUFFMAN
	}

	return true;
    }
}
