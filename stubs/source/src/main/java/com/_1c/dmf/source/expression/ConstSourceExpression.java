package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a non-null constant value.
 */
public final class ConstSourceExpression extends SourceExpression {

    private final Object value;

    ConstSourceExpression(Object value) {
        this.value = Preconditions.checkNotNull(value, "value must not be null");
    }

    public Object getValue() {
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
        ConstSourceExpression other = (ConstSourceExpression) obj;
        return Objects.deepEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), Arrays.deepHashCode(new Object[] {value}));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
