package com._1c.dmf.nosql.internal;

import com.e1c.annotations.Nullable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Stand-in for the module com._1c.dmf.nosql, which can't be had: how the store compares property
 * values. Numbers compare by numeric value whatever their classes; strings are equal only when
 * equal, and are ordered ignoring case unless asked otherwise (so a range whose bounds were chosen
 * ignoring case holds every value between them); byte arrays compare by contents, bytes unsigned;
 * other values compare with {@code equals} and, when one's class is the other's, with
 * {@code compareTo}. Null and values of unrelated classes never compare.
 */
public final class Values {

    private Values() {
    }

    public static boolean valueEquals(@Nullable Object left, @Nullable Object right) {
        if (left == null || right == null)
            return false;
        if (left instanceof Number && right instanceof Number)
            return compareNumbers((Number)left, (Number)right) == 0;
        if (left instanceof byte[] && right instanceof byte[])
            return Arrays.equals((byte[])left, (byte[])right);
        return left.equals(right);
    }

    /**
     * The sign of left minus right, or null if the two can't be compared.
     */
    @Nullable
    public static Integer compare(@Nullable Object left, @Nullable Object right, boolean caseSensitive) {
        if (left == null || right == null)
            return null;
        if (left instanceof Number && right instanceof Number)
            return compareNumbers((Number)left, (Number)right);
        if (left instanceof String && right instanceof String)
            return caseSensitive ? ((String)left).compareTo((String)right)
                : ((String)left).compareToIgnoreCase((String)right);
        if (left instanceof byte[] && right instanceof byte[])
            return Arrays.compareUnsigned((byte[])left, (byte[])right);
        if (left instanceof Comparable
            && (left.getClass().isInstance(right) || right.getClass().isInstance(left))) {
            @SuppressWarnings("unchecked")
            Comparable<Object> comparable = (Comparable<Object>)left;
            return comparable.compareTo(right);
        }
        return null;
    }

    /**
     * A total order for sorting: null (a missing property) first, then values as
     * {@link #compare(Object, Object, boolean)} orders them; values that can't be compared are
     * grouped by kind (numbers together, other values by class name).
     */
    public static int orderCompare(@Nullable Object left, @Nullable Object right, boolean caseSensitive) {
        if (left == null || right == null)
            return left == null ? (right == null ? 0 : -1) : 1;
        Integer result = compare(left, right, caseSensitive);
        return result != null ? result : kind(left).compareTo(kind(right));
    }

    private static String kind(Object value) {
        return value instanceof Number ? "" : value.getClass().getName();
    }

    private static int compareNumbers(Number left, Number right) {
        if (isNotFinite(left) || isNotFinite(right))
            return Double.compare(left.doubleValue(), right.doubleValue());
        return toBigDecimal(left).compareTo(toBigDecimal(right));
    }

    private static boolean isNotFinite(Number number) {
        return (number instanceof Double || number instanceof Float) && !Double.isFinite(number.doubleValue());
    }

    private static BigDecimal toBigDecimal(Number number) {
        if (number instanceof BigDecimal)
            return (BigDecimal)number;
        if (number instanceof BigInteger)
            return new BigDecimal((BigInteger)number);
        if (number instanceof Double || number instanceof Float)
            return BigDecimal.valueOf(number.doubleValue());
        return BigDecimal.valueOf(number.longValue());
    }
}
