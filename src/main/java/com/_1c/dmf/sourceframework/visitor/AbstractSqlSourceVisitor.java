package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sqlframework.visitor.AbstractSqlVisitor;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * sql-посетитель выражений источников данных.
 *
 * @param <E>
 *            тип посещения выражения.
 * @param <BE>
 *            тип посещения булева выражения.
 * @param <AF>
 *            тип посещения агрегатной функции.
 * @param <S>
 *            тип посещения источника данных.
 * @param <SI>
 *            тип посещения идентификатора.
 * @param <ST>
 *            тип посещения типа.
 * @param <O>
 *            тип посещения оператора.
 * @param <CD>
 *            тип посещения декларации колонки.
 */
public abstract class AbstractSqlSourceVisitor
    <E, BE extends E, AF, S, SI, ST, O, CD> extends AbstractSourceVisitor<E, BE, AF, S>
{

    /**
     * This visitor turns sql-level parts (identifiers, types, queries, column declarations) into
     * the SI, ST, O and CD results passed to the abstract methods below.
     */
    private final AbstractSqlVisitor<SI, ST, ?, O, ?, CD, ?, ?> sqlVisitor;

    protected AbstractSqlSourceVisitor(AbstractSqlVisitor<SI, ST, ?, O, ?, CD, ?, ?> sqlVisitor)
    {
        this.sqlVisitor = sqlVisitor;
    }

    /**
     * This method is final, so subclasses implement visitTableSource_ and receive names already
     * visited by sqlVisitor.
     */
    @Override
    protected final S visitTableSource(
        SourceIdentifier alias,
        SqlIdentifier tableName,
        List<SqlIdentifier> columnNames,
        List<Class<?>> columnClasses,
        SqlSourceId sqlSourceId)
    {
        // Column names are visited in order, so the resulting list stays aligned index by index
        // with columnClasses.
        return visitTableSource_(
            alias,
            sqlVisitor.visit(tableName),
            StreamSupport.stream(columnNames).map(sqlVisitor::visit).collect(Collectors.toList()),
            columnClasses,
            sqlSourceId);
    }

    @Override
    protected final S visitSqlSource(
        SourceIdentifier alias,
        SqlQuery query,
        List<Class<?>> columnClasses,
        List<VisitedParamInfo<E>> visitedParamInfos,
        SqlSourceId sqlSourceId)
    {
        // This calls the abstract overload that takes O. It is chosen by the parameter types, not
        // by a trailing underscore.
        return visitSqlSource(
            alias,
            sqlVisitor.visit(query),
            columnClasses,
            visitedParamInfos,
            sqlSourceId);
    }

    @Override
    protected final S visitCreateTemporaryTableSource(
        S source,
        SourceIdentifier tableName,
        @Nullable SqlSourceId sqlSourceId,
        @Nullable ImmutableList<ColumnDefinition> sqlColumns)
    {
        // A null sqlColumns is passed on as null rather than as an empty list, so subclasses can
        // tell "no declarations" apart from "zero columns".
        return visitCreateTemporaryTableSource_(
            source,
            tableName,
            sqlSourceId,
            sqlColumns == null
                ? null
                : StreamSupport
                    .stream(sqlColumns)
                    .map(sqlVisitor::visit)
                    .collect(Collectors.toList()));
    }

    @Override
    protected final S visitCreateTemporarySqlTableSource(SelectOperator selectOperator, SqlSourceId sqlSourceId)
    {
        // This delegates to the abstract overload with the same name, which takes the visited
        // select operator.
        return visitCreateTemporarySqlTableSource(sqlVisitor.visit(selectOperator), sqlSourceId);
    }

    @Override
    protected final E visitCastNumericSourceExpression(
        E visitedOperand,
        int precision,
        int scale,
        SqlType sqlType)
    {
        // A null sqlType is passed on as null without calling sqlVisitor, because the abstract
        // method accepts a null ST.
        return visitCastNumericSourceExpression_(
            visitedOperand,
            precision,
            scale,
            sqlType == null ? null : sqlVisitor.visit(sqlType));
    }

    @Override
    protected final E visitCastArraySourceExpression(
        E visitedOperand,
        int length,
        boolean varying,
        SqlType sqlType)
    {
        // This is the same null handling as for the numeric cast: when no sql type is given, the
        // subclass receives null.
        return visitCastArraySourceExpression_(
            visitedOperand,
            length,
            varying,
            sqlType == null ? null : sqlVisitor.visit(sqlType));
    }

    /**
     * Посетить последовательность записей, полученную исполнением запроса к некоторому sql-источнику.
     *
     * @param alias
     *            псевдоним источника данных.
     * @param sqlQuery
     *            посещение sql-запроса.
     * @param expressionClasses
     *            список типов колонок.
     * @param parameterInfos
     *            список параметров.
     * @param sqlSourceId
     *            идентификатор sql-источника.
     * @return источник данных.
     */
    protected abstract S visitSqlSource(
        SourceIdentifier alias,
        O sqlQuery,
        List<Class<?>> expressionClasses,
        List<VisitedParamInfo<E>> parameterInfos,
        SqlSourceId sqlSourceId);

    /**
     * Посетить таблицу.
     *
     * @param alias
     *            псевдоним таблицы.
     * @param tableName
     *            имя таблицы.
     * @param columnNames
     *            имена колонок.
     * @param expressionClasses
     *            список типов колонок в таблице.
     * @param sqlSourceId
     *            идентификатор sql-источника.
     * @return таблица.
     */
    protected abstract S visitTableSource_(
        SourceIdentifier alias,
        SI tableName,
        List<SI> columnNames,
        List<Class<?>> expressionClasses,
        SqlSourceId sqlSourceId);

    /**
     * Посетить создание временной таблицы.
     * @param source
     *            посещение источника данных.
     * @param tableName
     *            имя таблицы.
     * @param sqlSourceId
     *            идентификатор sql-источника.
     * @param sqlColumns
     *            посещения деклараций колонок или {@code null}.
     * @return таблица.
     */
    protected abstract S visitCreateTemporaryTableSource_(
        S source,
        SourceIdentifier tableName,
        @Nullable SqlSourceId sqlSourceId,
        @Nullable List<CD> sqlColumns);

    /**
     * Создание временной sql-таблицы.
     *
     * @param queryExpression
     *            посещение sql-запроса.
     * @param sqlSourceId
     *            идентификатор sql-источника.
     * @return таблица.
     */
    protected abstract S visitCreateTemporarySqlTableSource(O queryExpression, SqlSourceId sqlSourceId);

    /**
     * Посетить приведение к NUMERIC.
     *
     * @param operand
     *            приводимое выражение.
     * @param precision
     *            точность.
     * @param scale
     *            масштаб.
     * @param sqlType
     *            посещение sql-типа или {@code null}.
     * @return посещение выражения.
     */
    protected abstract E visitCastNumericSourceExpression_(
        E operand,
        int precision,
        int scale,
        @Nullable ST sqlType);

    /**
     * Посетить приведение к массиву.
     *
     * @param operand
     *            приводимое выражение.
     * @param length
     *            длина.
     * @param varying
     *            признак переменной длины.
     * @param sqlType
     *            посещение sql-типа или {@code null}.
     * @return посещение выражения.
     */
    protected abstract E visitCastArraySourceExpression_(
        E operand,
        int length,
        boolean varying,
        @Nullable ST sqlType);
}
