package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlType;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: the declaration of a table column
 * without its name: its SQL type and whether it may hold NULL.
 */
public final class ColumnDefinition {

    private final SqlType type;
    private final boolean nullable;

    ColumnDefinition(SqlType type, boolean nullable) {
        this.type = Preconditions.checkNotNull(type, "type must not be null");
        this.nullable = nullable;
    }

    public SqlType getType() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColumnDefinition && type.equals(((ColumnDefinition) o).type)
                && nullable == ((ColumnDefinition) o).nullable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, nullable);
    }

    @Override
    public String toString() {
        return type + (nullable ? " NULL" : " NOT NULL");
    }
}
