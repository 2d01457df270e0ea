package com._1c.dmf.sql.expressions;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SupportedDatabases;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a text without its trailing spaces.
 */
@SupportedDatabases({ DatabaseType.MS_SQL_SERVER, DatabaseType.POSTGRESQL, DatabaseType.SQLITE, DatabaseType.DBENG8,
        DatabaseType.H2 })
public final class RightTrimSqlExpression extends OperationSqlExpression {

    RightTrimSqlExpression(List<? extends SqlExpression> operands) {
        super(Operation.RIGHT_TRIM, null, operands);
    }
}
