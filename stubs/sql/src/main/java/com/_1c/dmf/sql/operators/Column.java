package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a named column of CREATE TABLE.
 */
public final class Column {

    private final SqlIdentifier name;
    private final ColumnDefinition definition;

    Column(SqlIdentifier name, ColumnDefinition definition) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
        this.definition = Preconditions.checkNotNull(definition, "definition must not be null");
    }

    public SqlIdentifier getName() {
        return name;
    }

    public ColumnDefinition getDefinition() {
        return definition;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Column && name.equals(((Column) o).name) && definition.equals(((Column) o).definition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, definition);
    }

    @Override
    public String toString() {
        return name + " " + definition;
    }
}
