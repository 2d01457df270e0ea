package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a table of the FROM clause, with an
 * alias or without one (then the SQL text gets a generated alias).
 */
public final class TableReference extends TableSource {

    @Nullable
    private final SqlIdentifier alias;
    private final TableDescription table;

    TableReference(@Nullable SqlIdentifier alias, TableDescription table) {
        this.alias = alias;
        this.table = Preconditions.checkNotNull(table, "table must not be null");
    }

    @Nullable
    public SqlIdentifier getAlias() {
        return alias;
    }

    public TableDescription getTable() {
        return table;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { alias, table };
    }
}
