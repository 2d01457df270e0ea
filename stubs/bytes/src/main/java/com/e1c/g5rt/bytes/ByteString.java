package com.e1c.g5rt.bytes;

/**
 * Stand-in for the module com.e1c.g5rt.bytes, which can't be had: an immutable sequence of bytes.
 */
public final class ByteString {

    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteString copyFrom(byte[] bytes) {
        return new ByteString(bytes.clone());
    }

    public int size() {
        return bytes.length;
    }
}
