// Stand-in for ExoPlayer r1: reads bits, most significant first, from a byte array.
package com.google.android.exoplayer.util;

public final class BitArray {

    private final byte[] data;
    private final int limit;
    /** Position in bits from the start of data. */
    private int position;

    /**
     * limit is the number of valid bytes in data.
     */
    public BitArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }

    /**
     * Reads up to 32 bits as an int.
     */
    public int readBits(int numBits) {
        if (position + numBits > limit * 8) {
            throw new IndexOutOfBoundsException("Read past the limit of " + limit + " bytes");
        }
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = (data[position >> 3] >> (7 - (position & 7))) & 1;
            value = (value << 1) | bit;
            position++;
        }
        return value;
    }

    public boolean readBit() {
        return readBits(1) == 1;
    }

    public int readUnsignedByte() {
        return readBits(8);
    }

    public void skipBits(int numBits) {
        position += numBits;
    }

    public void skipBytes(int numBytes) {
        position += numBytes * 8;
    }
}
