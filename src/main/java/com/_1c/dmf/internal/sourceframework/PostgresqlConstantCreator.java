/*
 * Supplies the PostgreSQL types and constant expressions that AbstractSqlConstantCreator needs,
 * through a single shared instance. Classes and values pass through unchanged. The type of a
 * constant depends only on its result class and never on sample values. Numeric types take an
 * explicit precision and scale, and boolean constants carry the PostgreSQL boolean type.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.types.postgresql.PostgresqlTypes;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;

/**
 * Типы и типизированные значения констант для Postgresql.
 */
public final class PostgresqlConstantCreator extends AbstractSqlConstantCreator
{
    private static final PostgresqlConstantCreator INSTANCE = new PostgresqlConstantCreator();

    private PostgresqlConstantCreator()
    {}

    public static PostgresqlConstantCreator postgresqlConstantCreator()
    {
        return INSTANCE;
    }

    @Override
    public Class<?> getSqlClass(Class<?> constantClass)
    {
        // The SQL class is the constant's own class, because no class mapping is applied here.
        return constantClass;
    }

    @Override
    public Object convert(Class<?> constantClass, @Nullable Object value)
    {
        // The value is returned as given, null included, with no conversion.
        return value;
    }

    @Nullable
    @Override
    public SqlConstantType getType(ResultClass resultClass, Iterator<?> objects)
    {
        // The objects iterator is not read; the result depends only on resultClass and may be
        // null, as the annotation allows.
        return getType(resultClass);
    }

    @Override
    public SqlConstantType getNumericType(int precision, int scale)
    {
        // Precision and scale go straight into the numeric type, for example numeric(10, 2) for
        // precision 10 and scale 2.
        return new SqlConstantType(PostgresqlTypes.numeric(precision, scale));
    }

    @Override
    protected ImmutableMap<ResultClass, SqlConstantType> getSpecificConstantTypes()
    {
        // A new map is built on every call; BIG_DECIMAL maps to numeric with no precision or
        // scale, and LONG maps to the big integer type.
        return ImmutableMap.<ResultClass, SqlConstantType>builder()
            .put(ResultClass.BOOLEAN, new SqlConstantType(PostgresqlTypes.boolean_()))
            .put(ResultClass.BIG_DECIMAL, new SqlConstantType(PostgresqlTypes.numeric()))
            .put(ResultClass.LOCAL_DATE, new SqlConstantType(PostgresqlTypes.date()))
            .put(ResultClass.LOCAL_TIME, new SqlConstantType(PostgresqlTypes.time()))
            .put(ResultClass.LOCAL_DATE_TIME, new SqlConstantType(PostgresqlTypes.timestamp()))
            .put(ResultClass.LONG, new SqlConstantType(PostgresqlTypes.bigInteger()))
            .build();
    }

    @Override
    protected SqlExpression getTrue()
    {
        // True and false are typed constants of the boolean type, not untyped literals.
        return SqlExpressions.constant(PostgresqlTypes.boolean_(), true);
    }

    @Override
    protected SqlExpression getFalse()
    {
        return SqlExpressions.constant(PostgresqlTypes.boolean_(), false);
    }
}
