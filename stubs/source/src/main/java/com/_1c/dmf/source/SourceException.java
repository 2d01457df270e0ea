package com._1c.dmf.source;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: an error while building,
 * optimizing or evaluating sources.
 */
public class SourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SourceException(String message) {
        super(message);
    }

    public SourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
