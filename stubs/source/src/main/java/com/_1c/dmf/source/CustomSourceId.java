package com._1c.dmf.source;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the id of a caller-provided
 * custom source connection. Ids compare by name.
 */
public final class CustomSourceId extends NamedId {

    private CustomSourceId(String name) {
        super(name);
    }

    public static CustomSourceId of(String name) {
        return new CustomSourceId(name);
    }
}
