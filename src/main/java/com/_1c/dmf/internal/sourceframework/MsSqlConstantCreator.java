/*
 * Maps constant values and types to MS SQL types through a single shared instance. Booleans are
 * stored as one-byte binary values, and the converters and getaBooleanFromByte translate between
 * Boolean and byte arrays. Decimal constants get a numeric type sized to fit every value passed
 * in. Other result classes use the fixed type table from getSpecificConstantTypes.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.types.mssql.MsSqlTypes;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;

import java8.util.function.Function;

public final class MsSqlConstantCreator extends AbstractSqlConstantCreator {

    /**
     * Shared arrays handed out by BooleanToSqlValueConverter; getTrue and getFalse build new
     * arrays with the same contents instead.
     */
    private static final byte[] DB_TRUE_VALUE = new byte[] {(byte) 1};
    private static final byte[] DB_FALSE_VALUE = new byte[] {(byte) 0};

    private static final MsSqlConstantCreator INSTANCE = new MsSqlConstantCreator();

    private MsSqlConstantCreator() {
    }

    public static MsSqlConstantCreator msSqlConstantCreator() {
        return INSTANCE;
    }

    @Override
    public Class<?> getSqlClass(Class<?> constantClass) {
        // A Boolean constant travels as a byte array, matching the binary(1) type registered for
        // BOOLEAN.
        if (constantClass == Boolean.class) {
            return byte[].class;
        }
        return constantClass;
    }

    @Override
    public Object convert(Class<?> constantClass, @Nullable Object value) {
        // Null passes through unchanged for every class. Only a Boolean target is decoded from
        // bytes; other values are returned as they are.
        if (value == null) {
            return null;
        }
        if (constantClass == Boolean.class) {
            return getaBooleanFromByte((byte[]) value);
        }
        return value;
    }

    @Nullable
    @Override
    public SqlConstantType getType(ResultClass resultClass, Iterator<?> objects) {
        switch (resultClass) {
            case BIG_DECIMAL:
                // Integer digits and fraction digits are tracked separately, so the result fits
                // the widest integer part and the longest fraction even when they come from
                // different values.
                int maxIntegerPart = 0;
                int maxFractionPart = 0;

                while (objects.hasNext()) {
                    BigDecimal nextObject = (BigDecimal) objects.next();
                    if (nextObject == null) {
                        continue;
                    }
                    // Example: 123.4 (precision 4, scale 1) gives 3 integer digits and 1 fraction
                    // digit, and 0.25 (precision 2, scale 2) gives 0 and 2. Together they yield
                    // numeric(5, 2). Each non-null element must be a BigDecimal or the cast
                    // throws.
                    if (nextObject.precision() - nextObject.scale() > maxIntegerPart) {
                        maxIntegerPart = nextObject.precision() - nextObject.scale();
                    }
                    if (nextObject.scale() > maxFractionPart) {
                        maxFractionPart = nextObject.scale();
                    }
                }

                // MS SQL numeric precision is limited to 38 digits
                if (maxIntegerPart + maxFractionPart > 38) {
                    // A null type means no numeric type can hold all the values.
                    return null;
                }

                // With no values or only nulls, both maxima stay 0 and the result is numeric(1,
                // 0). The max(1, …) keeps the precision from being zero.
                return this.getNumericType(Math.max(1, maxIntegerPart + maxFractionPart), maxFractionPart);
            default:
                // Non-decimal classes use the single-argument lookup and do not examine the
                // values.
                return getType(resultClass);
        }
    }

    @Override
    public SqlConstantType getNumericType(int precision, int scale) {
        return new SqlConstantType(MsSqlTypes.numeric(precision, scale));
    }

    @Override
    protected ImmutableMap<ResultClass, SqlConstantType> getSpecificConstantTypes() {
        // BOOLEAN is the only entry with value converters, because its SQL form is a byte array
        // rather than a Boolean.
        return ImmutableMap.<ResultClass, SqlConstantType>builder()
                .put(ResultClass.BOOLEAN, new SqlConstantType(
                        MsSqlTypes.binary(1),
                        new BooleanToSqlValueConverter(),
                        new BooleanFromSqlValueConverter()))
                .put(ResultClass.BYTES, new SqlConstantType(
                        MsSqlTypes.binary(0)))
                .put(ResultClass.LOCAL_DATE, new SqlConstantType(
                        MsSqlTypes.date()))
                .put(ResultClass.LOCAL_TIME, new SqlConstantType(
                        MsSqlTypes.time(7)))
                .put(ResultClass.LOCAL_DATE_TIME, new SqlConstantType(
                        MsSqlTypes.datetime2(7)))
                .put(ResultClass.LONG, new SqlConstantType(
                        MsSqlTypes.bigInteger()))
                .build();
    }

    @Override
    protected SqlExpression getTrue() {
        return SqlExpressions.constant(MsSqlTypes.binary(1), new byte[] {(byte) 1});
    }

    @Override
    protected SqlExpression getFalse() {
        return SqlExpressions.constant(MsSqlTypes.binary(1), new byte[] {(byte) 0});
    }

    private static class BooleanToSqlValueConverter implements Function<Object, Object>, Serializable {
        @Override
        public Object apply(Object value) {
            // A null value fails on unboxing.
            return (Boolean) value ? DB_TRUE_VALUE : DB_FALSE_VALUE;
        }
    }

    private static class BooleanFromSqlValueConverter implements Function<Object, Object>, Serializable {
        @Override
        public Object apply(Object value) {
            return getaBooleanFromByte((byte[]) value);
        }
    }

    private static Boolean getaBooleanFromByte(byte[] value) {
        // Only a first byte equal to 1 means true; any other byte gives false. An empty array
        // throws ArrayIndexOutOfBoundsException.
        return value[0] == 1 ? Boolean.TRUE : Boolean.FALSE;
    }
}
