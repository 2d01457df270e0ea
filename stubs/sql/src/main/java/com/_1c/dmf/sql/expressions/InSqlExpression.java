package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: operand IN (value, ...).
 */
public final class InSqlExpression extends OperationSqlExpression {

    InSqlExpression(List<? extends SqlExpression> operands) {
        super(Operation.IN, null, operands);
    }
}
