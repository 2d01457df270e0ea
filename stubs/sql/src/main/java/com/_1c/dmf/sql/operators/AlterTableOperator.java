package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlOperator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: ALTER TABLE table action, ...
 */
public final class AlterTableOperator extends SqlOperator {

    private final TableDescription table;
    private final ImmutableList<AlterTableAction> actions;

    AlterTableOperator(TableDescription table, List<AlterTableAction> actions) {
        this.table = Preconditions.checkNotNull(table, "table must not be null");
        this.actions = ImmutableList.copyOf(actions);
        Preconditions.checkArgument(!this.actions.isEmpty(), "ALTER TABLE needs an action");
    }

    public TableDescription getTable() {
        return table;
    }

    public ImmutableList<AlterTableAction> getActions() {
        return actions;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { table, actions };
    }

    /**
     * An action of ALTER TABLE: ADD COLUMN column.
     */
    public static final class AlterTableAction {

        private final Column addedColumn;

        AlterTableAction(Column addedColumn) {
            this.addedColumn = Preconditions.checkNotNull(addedColumn, "addedColumn must not be null");
        }

        public Column getAddedColumn() {
            return addedColumn;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AlterTableAction && addedColumn.equals(((AlterTableAction) o).addedColumn);
        }

        @Override
        public int hashCode() {
            return addedColumn.hashCode();
        }
    }
}
