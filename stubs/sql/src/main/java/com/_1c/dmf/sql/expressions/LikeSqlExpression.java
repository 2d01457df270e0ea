package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: operand LIKE pattern [ESCAPE character].
 */
public final class LikeSqlExpression extends OperationSqlExpression {

    LikeSqlExpression(List<? extends SqlExpression> operands) {
        super(Operation.LIKE, null, operands);
    }
}
