package com._1c.dmf.sql.expressions;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SupportedDatabases;

import java.util.List;

import org.threeten.bp.temporal.ChronoField;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a date plus a number of units of a date part.
 */
@SupportedDatabases({ DatabaseType.MS_SQL_SERVER, DatabaseType.POSTGRESQL, DatabaseType.DBENG8, DatabaseType.H2 })
public final class DateAddSqlExpression extends OperationSqlExpression {

    DateAddSqlExpression(ChronoField part, List<? extends SqlExpression> operands) {
        super(Operation.DATE_ADD, part, operands);
    }

    public ChronoField getPart() {
        return (ChronoField) getAttribute();
    }
}
