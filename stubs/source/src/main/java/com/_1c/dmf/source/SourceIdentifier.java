package com._1c.dmf.source;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the name of a source (its alias)
 * or of a column. Names compare by value and are case-sensitive.
 */
public final class SourceIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final SourceIdentifier ROW_NUMBER = new SourceIdentifier("__rowNumber");

    private final String name;

    private SourceIdentifier(String name) {
        this.name = name;
    }

    public static SourceIdentifier sourceName(String name) {
        return new SourceIdentifier(Preconditions.checkNotNull(name, "name must not be null"));
    }

    /**
     * A new name that differs from every other: a letter and 32 hex digits, usable as a SQL alias.
     */
    public static SourceIdentifier randomIdentifier() {
        return new SourceIdentifier("s" + UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * The name of the row number column of a {@link RowNumeratorSource}.
     */
    public static SourceIdentifier rowNumber() {
        return ROW_NUMBER;
    }

    public String getName() {
        return name;
    }

    public SqlIdentifier toSqlName() {
        return SqlIdentifier.name(name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SourceIdentifier && name.equals(((SourceIdentifier) obj).name);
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
