package com.e1c.g5rt.utils.common;

import java.util.UUID;

/**
 * Stand-in for the module com.e1c.g5rt.utils.common, which can't be had: UUID helpers.
 */
public final class UuidUtil {

    private UuidUtil() {
    }

    public static UUID createRandomUUID() {
        return UUID.randomUUID();
    }
}
