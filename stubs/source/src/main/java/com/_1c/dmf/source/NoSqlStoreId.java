package com._1c.dmf.source;

import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the id of a NoSQL store. Ids
 * compare by name.
 */
public final class NoSqlStoreId {

    private final String name;

    private NoSqlStoreId(String name) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
    }

    public static NoSqlStoreId of(String name) {
        return new NoSqlStoreId(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NoSqlStoreId && name.equals(((NoSqlStoreId) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
