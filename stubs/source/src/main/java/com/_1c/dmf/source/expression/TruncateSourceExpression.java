package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a number truncated to a number of
 * decimal places given by an expression.
 */
public final class TruncateSourceExpression extends SourceExpression {

    private final SourceExpression operand;
    private final SourceExpression length;

    TruncateSourceExpression(SourceExpression operand, SourceExpression length) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.length = Preconditions.checkNotNull(length, "length must not be null");
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public SourceExpression getLength() {
        return length;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        TruncateSourceExpression other = (TruncateSourceExpression) obj;
        return operand.equals(other.operand) && length.equals(other.length);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, length);
    }
}
