package com._1c.dmf.nosql.expression;

import com._1c.dmf.nosql.internal.Values;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * Stand-in for the module com._1c.dmf.nosql, which can't be had: builds filters on documents.
 * A comparison matches a document whose property holds a value comparable with the given one (see
 * the store's value rules: numbers by value, strings ordered ignoring case but equal only when
 * equal); a missing property, a null value or values of unrelated kinds match no comparison. Only
 * {@link #not} and {@link #hasProperty} match documents that lack a property.
 */
public final class NoSqlExpressions {

    private NoSqlExpressions() {
    }

    public static INoSqlExpression eq(String property, @Nullable Object value) {
        Preconditions.checkNotNull(property, "property must not be null");
        return document -> Values.valueEquals(document.getProperty(property), value);
    }

    public static INoSqlExpression gt(String property, @Nullable Object value) {
        return compare(property, value, result -> result > 0);
    }

    public static INoSqlExpression gte(String property, @Nullable Object value) {
        return compare(property, value, result -> result >= 0);
    }

    public static INoSqlExpression lt(String property, @Nullable Object value) {
        return compare(property, value, result -> result < 0);
    }

    public static INoSqlExpression lte(String property, @Nullable Object value) {
        return compare(property, value, result -> result <= 0);
    }

    /**
     * Both bounds included.
     */
    public static INoSqlExpression between(String property, @Nullable Object from, @Nullable Object to) {
        return and(gte(property, from), lte(property, to));
    }

    /**
     * Matches a value equal to one of the values, which are read here, once.
     */
    public static INoSqlExpression in(String property, Iterator<?> values) {
        Preconditions.checkNotNull(property, "property must not be null");
        List<Object> list = Lists.newArrayList(values);
        return document -> {
            Object value = document.getProperty(property);
            for (Object candidate : list) {
                if (Values.valueEquals(value, candidate))
                    return true;
            }
            return false;
        };
    }

    public static INoSqlExpression and(INoSqlExpression left, INoSqlExpression right) {
        return and(ImmutableList.of(left, right));
    }

    /**
     * Matches when every operand does (so an empty list matches every document).
     */
    public static INoSqlExpression and(List<INoSqlExpression> operands) {
        List<INoSqlExpression> list = ImmutableList.copyOf(operands);
        return document -> {
            for (INoSqlExpression operand : list) {
                if (!operand.matches(document))
                    return false;
            }
            return true;
        };
    }

    public static INoSqlExpression or(INoSqlExpression left, INoSqlExpression right) {
        return or(ImmutableList.of(left, right));
    }

    /**
     * Matches when any operand does (so an empty list matches nothing).
     */
    public static INoSqlExpression or(List<INoSqlExpression> operands) {
        List<INoSqlExpression> list = ImmutableList.copyOf(operands);
        return document -> {
            for (INoSqlExpression operand : list) {
                if (operand.matches(document))
                    return true;
            }
            return false;
        };
    }

    /**
     * Matches every document the operand does not match, including those that lack its property.
     */
    public static INoSqlExpression not(INoSqlExpression operand) {
        Preconditions.checkNotNull(operand, "operand must not be null");
        return document -> !operand.matches(document);
    }

    /**
     * Matches a document whose property is present with a non-null value.
     */
    public static INoSqlExpression hasProperty(String property) {
        Preconditions.checkNotNull(property, "property must not be null");
        return document -> document.getProperty(property) != null;
    }

    private static INoSqlExpression compare(String property, @Nullable Object value, IntPredicate test) {
        Preconditions.checkNotNull(property, "property must not be null");
        return document -> {
            Integer result = Values.compare(document.getProperty(property), value, false);
            return result != null && test.test(result);
        };
    }
}
