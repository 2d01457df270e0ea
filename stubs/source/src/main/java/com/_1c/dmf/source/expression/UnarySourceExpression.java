package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: an expression over one operand.
 */
public abstract class UnarySourceExpression extends SourceExpression {

    private final SourceExpression operand;

    UnarySourceExpression(SourceExpression operand) {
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
        UnarySourceExpression other = (UnarySourceExpression) obj;
        return operand.equals(other.operand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand);
    }
}
