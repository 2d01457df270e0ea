package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a table by its schema and name, and
 * whether it is a temporary table (of the session).
 */
public final class TableDescription {

    @Nullable
    private final SqlIdentifier schema;
    private final SqlIdentifier name;
    private final boolean temporary;

    TableDescription(@Nullable SqlIdentifier schema, SqlIdentifier name, boolean temporary) {
        this.schema = schema;
        this.name = Preconditions.checkNotNull(name, "name must not be null");
        this.temporary = temporary;
    }

    @Nullable
    public SqlIdentifier getSchema() {
        return schema;
    }

    public SqlIdentifier getName() {
        return name;
    }

    public boolean isTemporary() {
        return temporary;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TableDescription && Objects.equals(schema, ((TableDescription) o).schema)
                && name.equals(((TableDescription) o).name) && temporary == ((TableDescription) o).temporary;
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, name, temporary);
    }

    @Override
    public String toString() {
        return (schema == null ? "" : schema + ".") + name + (temporary ? " (temporary)" : "");
    }
}
