package com._1c.dmf.source;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a time zone name that can't be
 * parsed.
 */
public class SourceInvalidTimeZoneException extends SourceException {

    private static final long serialVersionUID = 1L;

    public SourceInvalidTimeZoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
