package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: an expression over a left and a
 * right operand.
 */
public abstract class BinarySourceExpression extends SourceExpression {

    private final SourceExpression leftExpression;
    private final SourceExpression rightExpression;

    BinarySourceExpression(SourceExpression leftExpression, SourceExpression rightExpression) {
        this.leftExpression = Preconditions.checkNotNull(leftExpression, "leftExpression must not be null");
        this.rightExpression = Preconditions.checkNotNull(rightExpression, "rightExpression must not be null");
    }

    public SourceExpression getLeftExpression() {
        return leftExpression;
    }

    public SourceExpression getRightExpression() {
        return rightExpression;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        BinarySourceExpression other = (BinarySourceExpression) obj;
        return leftExpression.equals(other.leftExpression) && rightExpression.equals(other.rightExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), leftExpression, rightExpression);
    }
}
