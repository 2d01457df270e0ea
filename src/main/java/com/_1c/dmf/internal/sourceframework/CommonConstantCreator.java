/*
 * Singleton constant creator with no database-specific behaviour: classes and values pass through
 * unchanged, only the common base types exist, and true and false are the comparisons 0 = 0 and 0
 * = 1. Its static factory picks the creator for a database type and falls back to this one.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;

/**
 * Создатель констант без специфики конкретной СУБД; также выбирает создателя по типу СУБД.
 */
public final class CommonConstantCreator extends AbstractSqlConstantCreator {

    /**
     * Created eagerly when the class loads, so the base constructor builds the true and false
     * expressions at that moment.
     */
    private static final CommonConstantCreator INSTANCE = new CommonConstantCreator();

    private CommonConstantCreator() {
    }

    public static CommonConstantCreator commonConstantCreator() {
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

    @Nullable
    @Override
    public SqlConstantType getType(ResultClass resultClass, Iterator<?> values) {
        return getType(resultClass);
    }

    @Override
    protected ImmutableMap<ResultClass, SqlConstantType> getSpecificConstantTypes() {
        return ImmutableMap.of();
    }

    @Override
    protected SqlExpression getTrue() {
        return SqlExpressions.eq(SqlExpressions.constant(0), SqlExpressions.constant(0));
    }

    @Override
    protected SqlExpression getFalse() {
        return SqlExpressions.eq(SqlExpressions.constant(0), SqlExpressions.constant(1));
    }

    /**
     * POSTGRESQL yields the PostgreSQL creator, while a null type or any type not listed yields
     * the common creator.
     */
    public static ISqlConstantCreator getConstantCreator(@Nullable DatabaseType dbType) {
        if (dbType != null) {
            switch (dbType) {
                case MS_SQL_SERVER:
                    return MsSqlConstantCreator.msSqlConstantCreator();
                case POSTGRESQL:
                    return PostgresqlConstantCreator.postgresqlConstantCreator();
                case SQLITE:
                    return SqliteConstantCreator.sqliteConstantCreator();
                case DBENG8:
                    return DbEngConstantCreator.dbEngConstantCreator();
                default:
                    break;
            }
        }
        return commonConstantCreator();
    }
}
