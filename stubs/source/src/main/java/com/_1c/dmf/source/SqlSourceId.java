package com._1c.dmf.source;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the id of a SQL data server
 * (executor); sources of one id can be joined in one query. Ids compare by name.
 */
public final class SqlSourceId extends NamedId {

    private static final SqlSourceId DEFAULT = new SqlSourceId("default");

    private SqlSourceId(String name) {
        super(name);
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
}
