package com._1c.dmf.source.expression;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: logical NOT.
 */
public final class NotSourceExpression extends BooleanSourceExpression {

    private final BooleanSourceExpression operand;

    NotSourceExpression(BooleanSourceExpression operand) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
    }

    public BooleanSourceExpression getOperand() {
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
        NotSourceExpression other = (NotSourceExpression) obj;
        return operand.equals(other.operand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand);
    }
}
