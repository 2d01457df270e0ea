package com._1c.dmf.sql;

import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: the name of a table, column, alias
 * or parameter, compared exactly (case included).
 */
public final class SqlIdentifier {

    private final String name;

    private SqlIdentifier(String name) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
    }

    public static SqlIdentifier name(String name) {
        return new SqlIdentifier(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SqlIdentifier && name.equals(((SqlIdentifier) o).name);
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
