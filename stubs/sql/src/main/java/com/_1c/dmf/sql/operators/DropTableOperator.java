package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlOperator;
import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: DROP TABLE [IF EXISTS] table.
 */
public final class DropTableOperator extends SqlOperator {

    private final TableDescription table;
    private final boolean ifExists;

    DropTableOperator(TableDescription table, boolean ifExists) {
        this.table = Preconditions.checkNotNull(table, "table must not be null");
        this.ifExists = ifExists;
    }

    public TableDescription getTable() {
        return table;
    }

    public boolean isIfExists() {
        return ifExists;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { table, ifExists };
    }
}
