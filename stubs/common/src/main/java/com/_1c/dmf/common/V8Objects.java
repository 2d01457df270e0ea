package com._1c.dmf.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.common, which can't be had: equality of values by what they
 * hold rather than by identity.
 */
public final class V8Objects {

    private V8Objects() {
    }

    /**
     * Two nulls are equal; arrays are equal by contents, decimals by numeric value (1.0 equals
     * 1.00), anything else by {@code equals}.
     */
    public static boolean valueEquals(Object left, Object right) {
        if (left instanceof BigDecimal && right instanceof BigDecimal)
            return ((BigDecimal)left).compareTo((BigDecimal)right) == 0;
        return Objects.deepEquals(left, right);
    }

    /**
     * A hash consistent with {@link #valueEquals(Object, Object)}.
     */
    public static int valueHashCode(Object value) {
        if (value instanceof BigDecimal)
            return ((BigDecimal)value).stripTrailingZeros().hashCode();
        return Arrays.deepHashCode(new Object[] {value});
    }
}
