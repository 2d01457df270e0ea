package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: an expression used as a boolean.
 */
public final class CastToBoolSourceExpression extends BooleanSourceExpression {

    private final SourceExpression operand;

    CastToBoolSourceExpression(SourceExpression operand) {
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
        CastToBoolSourceExpression other = (CastToBoolSourceExpression) obj;
        return operand.equals(other.operand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand);
    }
}
