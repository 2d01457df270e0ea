package com._1c.dmf.source;

import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the id of a SQL data server
 * (executor); sources of one id can be joined in one query. Ids compare by name.
 */
public final class SqlSourceId {

    private static final SqlSourceId DEFAULT = new SqlSourceId("default");

    private final String name;

    private SqlSourceId(String name) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
    }

    /**
     * The id used when a processor is created over a single SQL executor.
     */
    public static SqlSourceId defaultId() {
        return DEFAULT;
    }

    public static SqlSourceId of(String name) {
        return new SqlSourceId(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SqlSourceId && name.equals(((SqlSourceId) obj).name);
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
