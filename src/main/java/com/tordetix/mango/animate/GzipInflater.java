/*
 * Decodes a complete GZIP member held in a byte array into a new array whose size comes from the
 * trailer's length field, handling deflate stored, fixed-Huffman and dynamic-Huffman blocks in one
 * pass. gunzip parses the header and allocates the output. For each block it builds decode trees
 * with buildHuffmanTable and reads symbols with decodeSymbol, while readBits and decodeSymbol take
 * bits least-significant first from the same input. The read cursor inPos, the partly used byte
 * bitBuf and the bit offset bitCount are static and shared by every call, so gunzip resets them
 * first and is synchronized so that only one decode uses them at a time. Any index overrun caused
 * by bad input surfaces as IOException.
 */
package com.tordetix.mango.animate;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

public class GzipInflater {
    private static final int FLAG_FTEXT = 1;
    private static final int FLAG_FHCRC = 2;
    private static final int FLAG_FEXTRA = 4;
    private static final int FLAG_FNAME = 8;
    private static final int FLAG_FCOMMENT = 16;

    private static final int BTYPE_STORED = 0;
    private static final int BTYPE_FIXED = 1;
    private static final int BTYPE_DYNAMIC = 2;
    private static final int BTYPE_INVALID = 3;
    private static final int MAX_BITS = 16;
    private static final int FIXED_LITERAL_MAX = 287;
    private static final int FIXED_DISTANCE_MAX = 31;
    private static final int CODE_LENGTH_MAX_INDEX = 18;
    private static final int END_OF_BLOCK = 256;
    // deflate emits at most 258 bytes for every two bits of input
    private static final int MAX_DEFLATE_RATIO = 1032;
    /**
     * Index of the next unread input byte; the header code moves it directly, which only works
     * while bitCount is 0, at a byte boundary.
     */
    private static int inPos;
    /**
     * Last byte fetched; its bits below bitCount have already been consumed.
     */
    private static int bitBuf;
    /**
     * Bits already taken from bitBuf, 0 to 7; 0 means the next read fetches a fresh byte.
     */
    private static int bitCount;

    /**
     * Indexed by length symbol minus 257; indexes 29 and 30 are rejected in gunzip before these
     * tables are read.
     */
    private static final int[] LENGTH_EXTRA_BITS = {
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99
    };
    private static final int[] LENGTH_BASE = {
            3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0
    };
    /**
     * Indexed by distance symbol 0 to 29; a decoded distance symbol of 30 or 31 runs past the end
     * and becomes an IOException through the catch in gunzip.
     */
    private static final int[] DIST_EXTRA_BITS = {
            0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };
    private static final int[] DIST_BASE = {
            1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769,
            1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
    };
    /**
     * Order in which a dynamic block lists the lengths of the code length alphabet; entries beyond
     * HCLEN stay 0.
     */
    private static final int[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    /**
     * Builds a binary decode tree from canonical code lengths for symbols 0 to max. Each internal
     * int packs the child index for a 0 bit in its high 16 bits and for a 1 bit in its low 16
     * bits, where 0 means no child yet. A leaf has the sign bit set and the symbol in its low
     * bits, and node 0 is the root. Lengths must be 0 to MAX_BITS.
     */
    private static int[] buildHuffmanTable(byte codeLengths[], int max) {
        final int lengthCount[] = new int[MAX_BITS + 1];
        for (int i = 0; i < codeLengths.length; i++) {
            lengthCount[codeLengths[i]]++;
        }
        // Unused symbols must not shift the codes of the others, so length 0 is not counted.
        lengthCount[0] = 0;

        final int startCode[] = new int[MAX_BITS + 1];
        int code = 0;
        // Canonical first code of each length. Example: lengths 2,1,3,3 for symbols 0 to 3 give
        // counts 1,1,2 for lengths 1 to 3, so startCode is 0, 2, 6 and the codes are 10, 0, 110,
        // 111.
        for (int bits = 1; bits <= MAX_BITS; bits++) {
            code = (code + lengthCount[bits - 1]) << 1;
            startCode[bits] = code;
        }

        int[] table = new int[2 * max + MAX_BITS];
        int tableIndex = 1;

        for (int currentSymbol = 0; currentSymbol <= max; currentSymbol++) {
            int numBits = codeLengths[currentSymbol];
            if (numBits == 0) continue;

            // The post-increment gives the next symbol of the same length the following code.
            int currentCode = startCode[numBits]++;
            int right, structure = 0;
            // Walks the code from its most significant bit, the order in which decodeSymbol reads
            // the bits from the stream, creating missing internal nodes on the way.
            for (int currentBit = numBits - 1; currentBit >= 0; currentBit--) {
                if ((currentCode & (1 << currentBit)) == 0) {
                    right = table[structure] >> 16;
                    if (right == 0) {
                        table[structure] |= (right = tableIndex++) << 16;
                    }
                } else {
                    right = table[structure] & 0xFFFF;
                    if (right == 0) {
                        table[structure] |= (right = tableIndex++);
                    }
                }
                structure = right;
            }
            // The sign bit marks a leaf, which is what ends the loop in decodeSymbol.
            table[structure] = (currentSymbol) | 0x80000000;
        }
        return table;
    }

    /**
     * Expands the run-length coded lengths of a dynamic block into count entries. Symbols below 16
     * are lengths, 16 repeats the last length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes
     * 11 to 138 zeros. A run that passes count throws ArrayIndexOutOfBoundsException, which gunzip
     * turns into IOException.
     */
    private static byte[] readCodeLengths(byte inputBuffer[], int table[], int count) {
        byte[] codeLengths = new byte[count];
        int codeIndex = 0, codeLength = 0;

        while (codeIndex < count) {
            int symbol = decodeSymbol(inputBuffer, table);
            if (symbol < 16) {
                codeLength = symbol;
                codeLengths[codeIndex++] = (byte) codeLength;
            } else {
                int length;
                if (symbol == 16) {
                    length = readBits(inputBuffer, 2) + 3;
                } else {
                    if (symbol == 17) {
                        length = readBits(inputBuffer, 3) + 3;
                    } else {
                        length = readBits(inputBuffer, 7) + 11;
                    }
                    // After a run of zeros, a following 16 repeats zero, since codeLength is
                    // updated here as well.
                    codeLength = 0;
                }
                while (length-- > 0) {
                    codeLengths[codeIndex++] = (byte) codeLength;
                }
            }
        }
        return codeLengths;
    }

    /**
     * Returns the whole decompressed content of gzippedData; input that breaks the header, size or
     * stream rules throws IOException.
     */
    public static synchronized byte[] gunzip(byte[] gzippedData) throws IOException {
        byte[] decompData;
        int literalCodeCount, distanceCodeCount;
        int fullDataLength;
        bitCount = bitBuf = 0;
        inPos = 0;
        try {
            // Header fields are byte aligned and little-endian, so two bytes read as 16 bits
            // compare directly with GZIP_MAGIC.
            int magic = readBits(gzippedData, 16);
            if (magic != GZIPInputStream.GZIP_MAGIC
                    || readBits(gzippedData, 8) != Deflater.DEFLATED) {
                throw new IOException("Invalid GZIP format");
            }
            int flg = readBits(gzippedData, 8);
            // Skips the four-byte modification time and the extra-flags and OS bytes.
            inPos += 6;
            if ((flg & FLAG_FEXTRA) != 0) {
                int extraDataLen = readBits(gzippedData, 16);
                inPos += extraDataLen;
            }
            // Name and comment are zero-terminated; each loop stops just past its terminator.
            if ((flg & FLAG_FNAME) != 0) {
                while (gzippedData[inPos++] != 0) ;
            }
            if ((flg & FLAG_FCOMMENT) != 0) {
                while (gzippedData[inPos++] != 0) ;
            }
            if ((flg & FLAG_FHCRC) != 0) {
                inPos += 2;
            }
            // the uncompressed size is stored in the last four bytes
            int compStart = inPos;
            inPos = gzippedData.length - 4;
            // The trailer size is little-endian, read as the low half and then the high half.
            // Example: bytes 10 27 00 00 give 0x2710, which is 10000.
            fullDataLength = readBits(gzippedData, 16);
            int count = readBits(gzippedData, 16);
            fullDataLength = count << 16 | fullDataLength;
            // A negative value means the top bit was set. The ratio check caps the allocation; for
            // example, 100 bytes after the header allow at most 103200 output bytes. The output
            // length is taken as exact: a stream that writes past it fails by index, and one that
            // writes less leaves trailing zeros.
            if (fullDataLength < 0
                    || fullDataLength > (long) (gzippedData.length - compStart) * MAX_DEFLATE_RATIO) {
                throw new IOException("Invalid GZIP format");
            }
            decompData = new byte[fullDataLength];
            // Back to the first deflate byte; the trailer reads also left bitCount at 0.
            inPos = compStart;

            int[] literalTree, distanceTree;

            int bfinal, btype, outPtr = 0;
            do {
                bfinal = readBits(gzippedData, 1);
                btype = readBits(gzippedData, 2);

                if (btype == BTYPE_STORED) {
                    // Dropping the leftover bits aligns to the next byte, since inPos already
                    // points past the partly used one.
                    bitCount = 0;

                    count = readBits(gzippedData, 16);
                    // NLEN is read past and not compared with LEN.
                    readBits(gzippedData, 16);
                    System.arraycopy(gzippedData, inPos, decompData, outPtr, count);
                    inPos += count;
                    outPtr += count;
                    // In a do-while, continue jumps to the bfinal test, so a final stored block
                    // ends the loop.
                    continue;
                } else if (btype == BTYPE_DYNAMIC) {
                    // HLIT, HDIST and HCLEN are stored minus 257, 1 and 4.
                    literalCodeCount = readBits(gzippedData, 5) + 257;
                    distanceCodeCount = readBits(gzippedData, 5) + 1;
                    int clen = readBits(gzippedData, 4) + 4;
                    byte[] lengthCodeLengths = new byte[CODE_LENGTH_MAX_INDEX + 1];
                    for (int i = 0; i < clen; i++) {
                        lengthCodeLengths[CODE_LENGTH_ORDER[i]] = (byte) readBits(gzippedData, 3);
                    }
                    int[] lengthCodeTree = buildHuffmanTable(lengthCodeLengths, CODE_LENGTH_MAX_INDEX);
                    // one run of lengths: a repeat may go on from the literal into the distance codes
                    byte[] codeLengths = readCodeLengths(gzippedData, lengthCodeTree, literalCodeCount + distanceCodeCount);
                    // The trees take the highest symbol index, hence each count minus one.
                    literalTree = buildHuffmanTable(Arrays.copyOf(codeLengths, literalCodeCount), literalCodeCount - 1);
                    distanceTree = buildHuffmanTable(Arrays.copyOfRange(codeLengths, literalCodeCount, literalCodeCount + distanceCodeCount), distanceCodeCount - 1);
                } else {
                    // fixed Huffman codes, also used for block type 3
                    byte[] litLens = new byte[FIXED_LITERAL_MAX + 1];
                    for (int ii = 0; ii < 144; ii++) {
                        litLens[ii] = 8;
                    }
                    for (int ii = 144; ii < 256; ii++) {
                        litLens[ii] = 9;
                    }
                    for (int ii = 256; ii < 280; ii++) {
                        litLens[ii] = 7;
                    }
                    for (int ii = 280; ii <= (FIXED_LITERAL_MAX); ii++) {
                        litLens[ii] = 8;
                    }
                    literalTree = buildHuffmanTable(litLens, FIXED_LITERAL_MAX);
                    byte[] distanceLens = new byte[FIXED_DISTANCE_MAX + 1];
                    for (int ii = 0; ii <= (FIXED_DISTANCE_MAX); ii++) {
                        distanceLens[ii] = 5;
                    }
                    distanceTree = buildHuffmanTable(distanceLens, FIXED_DISTANCE_MAX);
                }
                // Symbols below 256 are literal bytes, 256 ends the block, and anything above
                // starts a length-distance pair.
                while (true) {
                    int symbol = decodeSymbol(gzippedData, literalTree);

                    if (symbol == END_OF_BLOCK) {
                        break;
                    }
                    if (symbol > END_OF_BLOCK) {
                        // Example: symbol 266 becomes index 9, base 13 with one extra bit, so the
                        // length is 13 or 14.
                        symbol = symbol - END_OF_BLOCK - 1;
                        if (symbol >= LENGTH_BASE.length - 2) {
                            throw new IOException("Invalid GZIP format");
                        }
                        int length = LENGTH_BASE[symbol];
                        int extraBits = LENGTH_EXTRA_BITS[symbol];
                        if (extraBits > 0) {
                            length += readBits(gzippedData, extraBits);
                        }
                        symbol = decodeSymbol(gzippedData, distanceTree);
                        int distance = DIST_BASE[symbol];
                        extraBits = DIST_EXTRA_BITS[symbol];
                        if (extraBits > 0) {
                            distance += readBits(gzippedData, extraBits);
                        }
                        // A back-reference must stay inside the output written so far, and the
                        // copy must fit the output array.
                        if (distance > outPtr || length > decompData.length - outPtr) {
                            throw new IOException("Invalid GZIP format");
                        }
                        // overlapping copy, doubling the chunk size each step
                        count = outPtr - distance;
                        // System.arraycopy copies overlapping ranges as if through a temporary
                        // buffer, so it cannot repeat a short pattern. Instead, each step copies a
                        // non-overlapping chunk from count, and the data stays periodic. Example:
                        // distance 1 and length 5 copy 1 byte, then 2, then the last 2 in the call
                        // after the loop.
                        for (; distance < length; length -= distance, distance <<= 1) {
                            System.arraycopy(decompData, count, decompData, outPtr, distance);
                            outPtr += distance;
                        }
                        System.arraycopy(decompData, count, decompData, outPtr, length);
                        outPtr += length;
                    } else {
                        decompData[outPtr++] = (byte) symbol;
                    }
                }
            } while (bfinal == 0);
        } catch (IndexOutOfBoundsException e) {
            // Truncated input or bad codes show up as index errors anywhere in the decode, and all
            // of them map to this one IOException.
            throw new IOException("Invalid GZIP format");
        }
        return decompData;
    }

    /**
     * Returns the next bits bits, least significant first, as an unsigned value; the bits may span
     * several bytes. Example: with bitCount 5 and bits 6, the top three bits of bitBuf become bits
     * 0 to 2, the next byte is shifted left by 3, and bitCount ends at 3.
     */
    private static int readBits(byte inputArray[], int bits) {
        final int s8 = 8 - bitCount;
        int r;
        if (bitCount == 0) {
            r = inputArray[inPos++] & 0xff;
            bitBuf = r;
        } else {
            r = bitBuf >> bitCount;
        }
        for (int ii = s8; ii < bits; ii += 8) {
            bitBuf = (inputArray[inPos++] & 0xff);
            r |= (bitBuf) << ii;
        }
        // Reading up to a byte boundary leaves bitCount at 0, so the next call loads a fresh byte.
        bitCount = (bitCount + bits) & 0x7;
        return (r) & ((1 << bits) - 1);
    }

    /**
     * Follows tree from the root one input bit at a time until it reaches a leaf, sharing the bit
     * position with readBits, and returns the leaf's symbol.
     */
    private static int decodeSymbol(byte[] inputArray, int tree[]) {
        final int root = tree[0];
        int tb;
        int structure = root;
        while (structure >= 0) {
            if (bitCount == 0) {
                bitBuf = inputArray[inPos++] & 0xff;
            }
            tb = bitBuf & (1 << bitCount);
            bitCount = (1 + bitCount) & 0x7;
            if (tb == 0) {
                structure = tree[structure >> 16];
            } else {
                structure = tree[structure & 0xFFFF];
            }
        }
        return structure & 0xffff;
    }

}
