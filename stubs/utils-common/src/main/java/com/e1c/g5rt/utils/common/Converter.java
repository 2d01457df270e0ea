package com.e1c.g5rt.utils.common;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Stand-in for the module com.e1c.g5rt.utils.common, which can't be had: UUIDs to and from their 16
 * bytes, most significant first.
 */
public final class Converter {

    private Converter() {
    }

    public static byte[] uuidToBytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .array();
    }

    public static UUID bytesToUUID(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
