package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: an operand rounded to a number of
 * decimal places.
 */
public final class RoundSourceExpression extends SourceExpression {

    private final SourceExpression operand;
    private final int precision;

    RoundSourceExpression(SourceExpression operand, int precision) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.precision = precision;
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public int getPrecision() {
        return precision;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        RoundSourceExpression other = (RoundSourceExpression) obj;
        return operand.equals(other.operand) && precision == other.precision;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, precision);
    }
}
