package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: one item of a SELECT list, an
 * expression and the name of its result column.
 */
public final class ColumnAssignment {

    private final SqlIdentifier columnName;
    private final SqlExpression expression;

    ColumnAssignment(SqlIdentifier columnName, SqlExpression expression) {
        this.columnName = Preconditions.checkNotNull(columnName, "columnName must not be null");
        this.expression = Preconditions.checkNotNull(expression, "expression must not be null");
    }

    public SqlIdentifier getColumnName() {
        return columnName;
    }

    public SqlExpression getExpression() {
        return expression;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColumnAssignment && columnName.equals(((ColumnAssignment) o).columnName)
                && expression.equals(((ColumnAssignment) o).expression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columnName, expression);
    }

    @Override
    public String toString() {
        return expression + " AS " + columnName;
    }
}
