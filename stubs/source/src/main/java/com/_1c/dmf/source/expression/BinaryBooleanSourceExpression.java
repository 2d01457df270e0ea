package com._1c.dmf.source.expression;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a logical connective of two
 * boolean expressions.
 */
public abstract class BinaryBooleanSourceExpression extends BooleanSourceExpression {

    private final BooleanSourceExpression leftExpression;
    private final BooleanSourceExpression rightExpression;

    BinaryBooleanSourceExpression(BooleanSourceExpression leftExpression, BooleanSourceExpression rightExpression) {
        this.leftExpression = Preconditions.checkNotNull(leftExpression, "leftExpression must not be null");
        this.rightExpression = Preconditions.checkNotNull(rightExpression, "rightExpression must not be null");
    }

    public BooleanSourceExpression getLeftExpression() {
        return leftExpression;
    }

    public BooleanSourceExpression getRightExpression() {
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
        BinaryBooleanSourceExpression other = (BinaryBooleanSourceExpression) obj;
        return leftExpression.equals(other.leftExpression) && rightExpression.equals(other.rightExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), leftExpression, rightExpression);
    }
}
