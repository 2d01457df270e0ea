package com._1c.dmf.source;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the id of a NoSQL store. Ids
 * compare by name.
 */
public final class NoSqlStoreId extends NamedId {

    private NoSqlStoreId(String name) {
        super(name);
    }

    public static NoSqlStoreId of(String name) {
        return new NoSqlStoreId(name);
    }
}
