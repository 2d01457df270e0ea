package com._1c.dmf.sql.expressions;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SupportedDatabases;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: date and time AT TIME ZONE zone name.
 */
@SupportedDatabases({ DatabaseType.MS_SQL_SERVER, DatabaseType.POSTGRESQL })
public final class AtTimeZoneSqlExpression extends OperationSqlExpression {

    AtTimeZoneSqlExpression(List<? extends SqlExpression> operands) {
        super(Operation.AT_TIME_ZONE, null, operands);
    }
}
