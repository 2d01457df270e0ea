package com._1c.dmf.source.expression;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a boolean constant.
 */
public final class BooleanConstSourceExpression extends BooleanSourceExpression {

    private final boolean value;

    BooleanConstSourceExpression(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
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
        BooleanConstSourceExpression other = (BooleanConstSourceExpression) obj;
        return value == other.value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), value);
    }
}
