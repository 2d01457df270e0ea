package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: left = right.
 */
public final class EqSqlExpression extends OperationSqlExpression {

    EqSqlExpression(List<? extends SqlExpression> operands) {
        super(Operation.EQ, null, operands);
    }

    public SqlExpression getLeft() {
        return getOperands().get(0);
    }

    public SqlExpression getRight() {
        return getOperands().get(1);
    }
}
