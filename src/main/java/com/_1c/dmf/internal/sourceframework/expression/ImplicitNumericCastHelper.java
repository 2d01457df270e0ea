/*
 * Decides numeric widening for binary expressions by ranking Integer, Long, Double and BigDecimal
 * in a fixed list, where a larger index means a wider type. getResultType picks the wider of two
 * operand classes, and getCastFunction returns a converter from a strictly narrower class to that
 * wider one. A caller can first choose the common class, then convert each narrower operand with
 * the returned function. Classes outside the list are rejected with SourceException.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.SourceException;
import com.e1c.g5rt.utils.common.BigDecimalUtil;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import java8.util.function.Function;

public class ImplicitNumericCastHelper
{

    /**
     * List order is the widening rank, and results come from comparing indexes, so reordering it
     * changes every result; any other class, such as Short or Float, gets index -1.
     */
    private static final List<Class<?>> PRIORITIZED_TYPES = Lists
            .newArrayList(Integer.class, Long.class, Double.class, BigDecimal.class);

    /** Returns result numeric class for given classes */
    public static Class<?> getResultType(Class<?> left, Class<?> right)
    {
        // Example: Integer (index 0) with Double (index 2) gives max 2, so Double; two equal
        // classes give that class.
        int leftIndex = PRIORITIZED_TYPES.indexOf(left);
        int rightIndex = PRIORITIZED_TYPES.indexOf(right);
        if (leftIndex == -1)
        {
            throw new SourceException(String.format("Numeric class %s not supported", left));
        }
        else if (rightIndex == -1)
        {
            throw new SourceException(String.format("Numeric class %s not supported", right));
        }
        return PRIORITIZED_TYPES.get(Integer.max(leftIndex, rightIndex));
    }

    /** Returns function that casts given numeric class instance to given wider numeric class */
    public static Function<Object, Object> getCastFunction(Class<?> greaterClass, Class<?> classToCast)
    {
        int greaterIndex = PRIORITIZED_TYPES.indexOf(greaterClass);
        int lowerIndex = PRIORITIZED_TYPES.indexOf(classToCast);
        if (greaterIndex == -1)
        {
            throw new SourceException(String.format("Numeric class %s not supported", greaterClass));
        }
        else if (lowerIndex == -1)
        {
            throw new SourceException(String.format("Numeric class %s not supported", classToCast));
        }
        else if (greaterIndex <= lowerIndex)
        {
            throw new SourceException(String.format("Invalid cast from %s to %s", classToCast, greaterClass));
        }
        // The BigDecimal target is built from the unboxed primitive, and each result passes
        // through BigDecimalUtil.normalize.
        if (greaterClass == BigDecimal.class)
        {
            if (classToCast == Integer.class)
            {
                return valueToCast ->
                {
                    return BigDecimalUtil.normalize(new BigDecimal((int) valueToCast));
                };
            }
            else if (classToCast == Long.class)
            {
                return valueToCast ->
                {
                    return BigDecimalUtil.normalize(new BigDecimal((long) valueToCast));
                };
            }
            else if (classToCast == Double.class)
            {
                return valueToCast ->
                {
                    // BigDecimal.valueOf uses the double's string form, so 0.1 becomes 0.1 rather
                    // than its full binary expansion.
                    return BigDecimalUtil.normalize(BigDecimal.valueOf((double) valueToCast));
                };
            }
            // Unreachable after the index checks, since only Integer, Long and Double rank below
            // BigDecimal.
            throw new IllegalStateException();
        }
        else if (greaterClass == Double.class)
        {
            // The Double target is reached from Integer or Long; long values beyond 2^53 can lose
            // precision in doubleValue.
            return valueToCast ->
            {
                return ((Number) valueToCast).doubleValue();
            };
        }
        else if (greaterClass == Long.class)
        {
            // The Long target can only be reached from Integer.
            return valueToCast ->
            {
                return ((Number) valueToCast).longValue();
            };
        }
        // Only an Integer target gets here, but it always fails the greaterIndex <= lowerIndex
        // check first.
        throw new IllegalStateException();
    }

}
