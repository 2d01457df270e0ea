package com._1c.dmf.common;

import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Stand-in for the module com._1c.dmf.common, which can't be had: a byte array that is equal to,
 * hashes like and orders against another by its contents.
 */
public final class ComparableBytes implements Comparable<ComparableBytes> {

    private final byte[] data;

    public ComparableBytes(byte[] data) {
        Preconditions.checkNotNull(data, "data must not be null");
        this.data = data;
    }

    /**
     * The wrapped array itself (not a copy).
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Orders arrays byte by byte as unsigned values (as SQL orders binary values); an array that
     * is a prefix of the other comes first.
     */
    public static int compareArrays(byte[] left, byte[] right) {
        int length = Math.min(left.length, right.length);
        for (int i = 0; i < length; i++) {
            int result = Integer.compare(left[i] & 0xFF, right[i] & 0xFF);
            if (result != 0)
                return result;
        }
        return Integer.compare(left.length, right.length);
    }

    @Override
    public int compareTo(ComparableBytes other) {
        return compareArrays(data, other.data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComparableBytes && Arrays.equals(data, ((ComparableBytes)o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
