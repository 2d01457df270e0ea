package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: operand IS NOT NULL.
 */
public final class NotNullSourceExpression extends BooleanSourceExpression {

    private final SourceExpression operand;

    NotNullSourceExpression(SourceExpression operand) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
    }

    public SourceExpression getOperand() {
        return operand;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        NotNullSourceExpression other = (NotNullSourceExpression) obj;
        return operand.equals(other.operand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand);
    }
}
