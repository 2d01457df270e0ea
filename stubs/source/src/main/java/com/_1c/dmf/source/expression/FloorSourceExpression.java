package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the floor of a number.
 */
public final class FloorSourceExpression extends SourceExpression {

    private final SourceExpression operand;

    FloorSourceExpression(SourceExpression operand) {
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
        FloorSourceExpression other = (FloorSourceExpression) obj;
        return operand.equals(other.operand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand);
    }
}
