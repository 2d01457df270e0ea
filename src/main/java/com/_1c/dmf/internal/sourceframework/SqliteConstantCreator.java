/*
 * Supplies SQLite-specific rules for turning values into SQL constants, as one shared instance.
 * Classes and values pass through unchanged, and a constant's type depends only on its result
 * class, with the actual values ignored. Decimals, dates, times and date-times are mapped to
 * SQLite types, and boolean literals are expressed as comparisons of integer constants.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.ResultType;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.types.sqlite.SqliteTypes;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;

public final class SqliteConstantCreator extends AbstractSqlConstantCreator {
    /**
     * The class holds no state, so one instance serves every caller; the private constructor
     * prevents others.
     */
    private static final SqliteConstantCreator INSTANCE = new SqliteConstantCreator();

    private SqliteConstantCreator() {
    }

    public static SqliteConstantCreator sqliteConstantCreator() {
        return INSTANCE;
    }

    @Override
    public Class<?> getSqlClass(Class<?> constantClass) {
        return constantClass;
    }

    @Override
    public Object convert(Class<?> constantClass, @Nullable Object value) {
        return value;
    }

    @Override
    public SqlConstantType getType(ResultType.ResultClass resultClass, Iterator<?> constantValues) {
        // The value iterator is ignored; the type is chosen from the result class alone.
        return getType(resultClass);
    }

    @Override
    protected ImmutableMap<ResultType.ResultClass, SqlConstantType> getSpecificConstantTypes() {
        // BIG_DECIMAL maps to SQLite's real type, a floating-point storage class.
        return ImmutableMap.of(ResultType.ResultClass.BIG_DECIMAL, new SqlConstantType(SqliteTypes.real()),
                ResultType.ResultClass.LOCAL_DATE, new SqlConstantType(SqliteTypes.date()),
                ResultType.ResultClass.LOCAL_TIME, new SqlConstantType(SqliteTypes.time()),
                ResultType.ResultClass.LOCAL_DATE_TIME, new SqlConstantType(SqliteTypes.datetime()));
    }

    @Override
    protected SqlExpression getTrue() {
        // True is written as the comparison 0 = 0.
        return SqlExpressions.eq(SqlExpressions.constant(0), SqlExpressions.constant(0));
    }

    @Override
    protected SqlExpression getFalse() {
        // False is written as the comparison 0 = 1.
        return SqlExpressions.eq(SqlExpressions.constant(0), SqlExpressions.constant(1));
    }
}
