package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.TableSource;
import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a column of a table source of the
 * FROM clause (of this query or of an enclosing one).
 */
public final class ColumnSqlExpression extends SqlExpression {

    private final TableSource tableSource;
    private final SqlIdentifier columnName;

    ColumnSqlExpression(TableSource tableSource, SqlIdentifier columnName) {
        this.tableSource = Preconditions.checkNotNull(tableSource, "tableSource must not be null");
        this.columnName = Preconditions.checkNotNull(columnName, "columnName must not be null");
    }

    public TableSource getTableSource() {
        return tableSource;
    }

    public SqlIdentifier getColumnName() {
        return columnName;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { tableSource, columnName };
    }
}
