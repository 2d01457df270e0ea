package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.DmlOperator;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: INSERT INTO table (columns) VALUES
 * (values).
 */
public final class InsertOperator extends DmlOperator {

    private final TableDescription table;
    private final ImmutableList<SqlIdentifier> columns;
    private final ImmutableList<SqlExpression> values;

    InsertOperator(TableDescription table, List<SqlIdentifier> columns, List<? extends SqlExpression> values) {
        this.table = Preconditions.checkNotNull(table, "table must not be null");
        this.columns = ImmutableList.copyOf(columns);
        this.values = ImmutableList.copyOf(values);
        Preconditions.checkArgument(this.columns.size() == this.values.size(), "one value is needed for each column");
    }

    public TableDescription getTable() {
        return table;
    }

    public ImmutableList<SqlIdentifier> getColumns() {
        return columns;
    }

    public ImmutableList<SqlExpression> getValues() {
        return values;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { table, columns, values };
    }
}
