package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: operand IN (list of expressions).
 */
public final class InSourceExpression extends BooleanSourceExpression {

    private final SourceExpression operand;
    private final ImmutableList<SourceExpression> expressions;

    InSourceExpression(SourceExpression operand, List<? extends SourceExpression> expressions) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.expressions = ImmutableList.copyOf(Preconditions.checkNotNull(expressions,
                "expressions must not be null"));
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public ImmutableList<SourceExpression> getExpressions() {
        return expressions;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        InSourceExpression other = (InSourceExpression) obj;
        return operand.equals(other.operand) && expressions.equals(other.expressions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, expressions);
    }
}
