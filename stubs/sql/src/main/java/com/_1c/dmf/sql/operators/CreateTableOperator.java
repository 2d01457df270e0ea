package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: CREATE [TEMPORARY] TABLE [IF NOT
 * EXISTS] table (columns, constraints); temporary when the table description says so.
 */
public final class CreateTableOperator extends SqlOperator {

    private final TableDescription table;
    private final ImmutableList<Column> columns;
    private final ImmutableSet<TableConstraint> constraints;
    private final boolean ifNotExists;

    CreateTableOperator(TableDescription table, List<Column> columns, Collection<TableConstraint> constraints,
            boolean ifNotExists) {
        this.table = Preconditions.checkNotNull(table, "table must not be null");
        this.columns = ImmutableList.copyOf(columns);
        this.constraints = ImmutableSet.copyOf(constraints);
        this.ifNotExists = ifNotExists;
        Preconditions.checkArgument(!this.columns.isEmpty(), "a table needs columns");
    }

    public TableDescription getTable() {
        return table;
    }

    public ImmutableList<Column> getColumns() {
        return columns;
    }

    public ImmutableSet<TableConstraint> getConstraints() {
        return constraints;
    }

    public boolean isIfNotExists() {
        return ifNotExists;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { table, columns, constraints, ifNotExists };
    }

    /**
     * A constraint of the table: PRIMARY KEY (columns).
     */
    public static final class TableConstraint {

        private final ImmutableList<SqlIdentifier> primaryKey;

        TableConstraint(List<SqlIdentifier> primaryKey) {
            this.primaryKey = ImmutableList.copyOf(primaryKey);
            Preconditions.checkArgument(!this.primaryKey.isEmpty(), "a primary key needs columns");
        }

        public ImmutableList<SqlIdentifier> getPrimaryKey() {
            return primaryKey;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TableConstraint && primaryKey.equals(((TableConstraint) o).primaryKey);
        }

        @Override
        public int hashCode() {
            return primaryKey.hashCode();
        }
    }
}
