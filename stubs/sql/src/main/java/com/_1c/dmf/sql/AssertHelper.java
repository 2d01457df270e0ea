package com._1c.dmf.sql;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: reads the message of a failed
 * assertion, either plain text or a JSON object (see {@link AssertionErrorData}).
 */
public final class AssertHelper {

    private AssertHelper() {
    }

    /**
     * @return the message without surrounding white space; an empty text for null
     */
    public static String parseAssertMessage(@Nullable String message) {
        return message == null ? "" : message.trim();
    }

    /**
     * @return whether the message is a JSON object
     */
    public static boolean isJsonMsg(@Nullable String message) {
        String text = parseAssertMessage(message);
        return text.startsWith("{") && text.endsWith("}");
    }
}
