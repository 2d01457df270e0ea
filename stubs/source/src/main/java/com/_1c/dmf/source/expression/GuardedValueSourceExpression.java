package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a value that is given only where
 * a condition holds, else an error with a message.
 */
public final class GuardedValueSourceExpression extends SourceExpression {

    private final BooleanSourceExpression condition;
    private final SourceExpression message;
    private final SourceExpression value;

    GuardedValueSourceExpression(BooleanSourceExpression condition,
            SourceExpression message,
            SourceExpression value) {
        this.condition = Preconditions.checkNotNull(condition, "condition must not be null");
        this.message = Preconditions.checkNotNull(message, "message must not be null");
        this.value = Preconditions.checkNotNull(value, "value must not be null");
    }

    public BooleanSourceExpression getCondition() {
        return condition;
    }

    public SourceExpression getMessage() {
        return message;
    }

    public SourceExpression getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        GuardedValueSourceExpression other = (GuardedValueSourceExpression) obj;
        return condition.equals(other.condition) && message.equals(other.message) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), condition, message, value);
    }
}
