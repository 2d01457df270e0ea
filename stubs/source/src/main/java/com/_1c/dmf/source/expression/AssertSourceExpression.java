package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a condition that must hold, else
 * an error with a message.
 */
public final class AssertSourceExpression extends BooleanSourceExpression {

    private final BooleanSourceExpression expression;
    private final SourceExpression message;

    AssertSourceExpression(BooleanSourceExpression expression, SourceExpression message) {
        this.expression = Preconditions.checkNotNull(expression, "expression must not be null");
        this.message = Preconditions.checkNotNull(message, "message must not be null");
    }

    public BooleanSourceExpression getExpression() {
        return expression;
    }

    public SourceExpression getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        AssertSourceExpression other = (AssertSourceExpression) obj;
        return expression.equals(other.expression) && message.equals(other.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), expression, message);
    }
}
