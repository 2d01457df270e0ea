package com._1c.dmf.sql.expressions;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SupportedDatabases;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a number cut (toward zero) to a
 * number of decimal places.
 */
@SupportedDatabases({ DatabaseType.MS_SQL_SERVER, DatabaseType.POSTGRESQL, DatabaseType.DBENG8, DatabaseType.H2 })
public final class TruncateSqlExpression extends OperationSqlExpression {

    TruncateSqlExpression(List<? extends SqlExpression> operands) {
        super(Operation.TRUNCATE, null, operands);
    }
}
