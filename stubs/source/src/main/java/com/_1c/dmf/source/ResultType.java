package com._1c.dmf.source;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the set of classes an expression
 * may yield. The empty set is the type of NULL (nothing known), so {@link #merge} is the union of
 * two types and the empty set is neutral to it.
 */
public final class ResultType {

    /**
     * A class of values, with the Java class that holds them.
     */
    public enum ResultClass {
        BOOLEAN(Boolean.class),
        INTEGER(Integer.class),
        LONG(Long.class),
        DOUBLE(Double.class),
        BIG_DECIMAL(BigDecimal.class),
        STRING(String.class),
        BYTES(byte[].class),
        UUID(java.util.UUID.class),
        LOCAL_DATE(LocalDate.class),
        LOCAL_TIME(LocalTime.class),
        LOCAL_DATE_TIME(LocalDateTime.class);

        private final Class<?> javaClass;

        ResultClass(Class<?> javaClass) {
            this.javaClass = javaClass;
        }

        public Class<?> toClass() {
            return javaClass;
        }
    }

    /**
     * The numeric classes in widening order: of two operands, the later one gives the result.
     */
    private static final ResultClass[] NUMERIC_ORDER = {
        ResultClass.INTEGER, ResultClass.LONG, ResultClass.DOUBLE, ResultClass.BIG_DECIMAL };

    private final ImmutableSet<ResultClass> classes;

    private ResultType(Set<ResultClass> classes) {
        this.classes = Sets.immutableEnumSet(classes);
    }

    public static ResultType of(ResultClass... classes) {
        EnumSet<ResultClass> set = EnumSet.noneOf(ResultClass.class);
        for (ResultClass resultClass : classes) {
            set.add(Preconditions.checkNotNull(resultClass, "classes must not contain null"));
        }
        return new ResultType(set);
    }

    public static ResultType boolean_() {
        return of(ResultClass.BOOLEAN);
    }

    public static ResultType integer() {
        return of(ResultClass.INTEGER);
    }

    public static ResultType long_() {
        return of(ResultClass.LONG);
    }

    public static ResultType bigDecimal() {
        return of(ResultClass.BIG_DECIMAL);
    }

    public static ResultType bytes() {
        return of(ResultClass.BYTES);
    }

    public static ResultType localDate() {
        return of(ResultClass.LOCAL_DATE);
    }

    public static ResultType localTime() {
        return of(ResultClass.LOCAL_TIME);
    }

    public static ResultType localDateTime() {
        return of(ResultClass.LOCAL_DATE_TIME);
    }

    /**
     * The classes either type may yield.
     */
    public static ResultType merge(ResultType left, ResultType right) {
        return new ResultType(Sets.union(left.classes, right.classes));
    }

    /**
     * The type of an arithmetic operation over two numeric types: each pair of classes gives the
     * wider one (INTEGER, LONG, DOUBLE, BIG_DECIMAL in widening order), e.g. INTEGER and
     * BIG_DECIMAL give BIG_DECIMAL.
     */
    public static ResultType arithmeticResult(ResultType left, ResultType right) {
        Preconditions.checkArgument(left.isNumeric(), "%s is not numeric", left);
        Preconditions.checkArgument(right.isNumeric(), "%s is not numeric", right);
        EnumSet<ResultClass> result = EnumSet.noneOf(ResultClass.class);
        for (ResultClass leftClass : left.classes) {
            for (ResultClass rightClass : right.classes) {
                result.add(numericIndex(leftClass) >= numericIndex(rightClass) ? leftClass : rightClass);
            }
        }
        return new ResultType(result);
    }

    /**
     * The class of values of the given Java class; only the exact classes of {@link ResultClass}
     * are known.
     */
    public static ResultClass resultClassFromType(Class<?> type) {
        Preconditions.checkNotNull(type, "type must not be null");
        for (ResultClass resultClass : ResultClass.values()) {
            if (resultClass.toClass() == type) {
                return resultClass;
            }
        }
        throw new SourceException("Unsupported value class " + type.getName());
    }

    public int size() {
        return classes.size();
    }

    public boolean isEmpty() {
        return classes.isEmpty();
    }

    /**
     * Whether this type has exactly the one given class.
     */
    public boolean isOnly(ResultClass resultClass) {
        return classes.size() == 1 && classes.contains(resultClass);
    }

    /**
     * The only class of this type; the type must have exactly one.
     */
    public ResultClass getOnly() {
        Preconditions.checkState(classes.size() == 1, "%s has not exactly one class", this);
        return classes.iterator().next();
    }

    /**
     * Whether this type has classes and all of them are numeric.
     */
    public boolean isNumeric() {
        if (classes.isEmpty()) {
            return false;
        }
        for (ResultClass resultClass : classes) {
            if (numericIndex(resultClass) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The classes of this type that are among the given ones.
     */
    public ResultType reduceTo(ResultClass... resultClasses) {
        return new ResultType(Sets.intersection(classes, of(resultClasses).classes));
    }

    private static int numericIndex(ResultClass resultClass) {
        for (int i = 0; i < NUMERIC_ORDER.length; i++) {
            if (NUMERIC_ORDER[i] == resultClass) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ResultType && classes.equals(((ResultType) obj).classes);
    }

    @Override
    public int hashCode() {
        return classes.hashCode();
    }

    @Override
    public String toString() {
        return classes.toString();
    }
}
