/*
 * Folds the results for a tree of sources and source expressions into a single value of type T,
 * using the identity and binary accumulator taken from a BaseSqlAggregator. Each method receives T
 * results for its child nodes and either combines them with the accumulator, returns the identity
 * for nodes with no T children, or passes a single child result through unchanged. Plain
 * parameters such as limits, offsets, padding, precision, flags and chrono fields never
 * contribute. Children are combined in parameter order, left before right, so a non-commutative
 * accumulator sees a stable order.
 */
package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.NitriteExpression;
import com._1c.dmf.source.NoSqlFixedSource;
import com._1c.dmf.source.NoSqlOrderOptions;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.XodusExpression;
import com._1c.dmf.source.expression.DbEngDateTimeConvertSourceExpression;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;
import com.e1c.annotations.Nullable;

import java.util.List;

import java8.util.function.BinaryOperator;
import java8.util.function.Function;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import org.threeten.bp.temporal.ChronoField;

/**
 * Агрегирует результаты обхода источников и выражений источников.
 *
 */
public class SqlSourceAggregator<T> extends AbstractSqlSourceVisitor<T, T, T, T, T, T, T, T> {

    /**
     * Neutral start value, read once from the SQL aggregator at construction. It is returned for
     * leaf nodes and used as the fold seed wherever there is no child result to start from.
     */
    private final T identity;
    /**
     * Combines two child results into one. It is applied left to right in every fold here, read
     * once from the SQL aggregator and never re-read.
     */
    private final BinaryOperator<T> accumulator;

    /**
     * Конструктор агрегатора
     */
    public SqlSourceAggregator(BaseSqlAggregator<T> sqlAggregator) {
        // The same SQL aggregator is handed to the base visitor before identity and accumulator
        // are captured, so both visitors share one combining rule.
        super(sqlAggregator);
        this.identity = sqlAggregator.getIdentity();
        this.accumulator = sqlAggregator.getAccumulator();
    }

    @Override
    protected T visitCreateTemporarySqlTableSource(T visitedSelectOperator, SqlSourceId sqlSourceId) {
        return visitedSelectOperator;
    }

    @Override
    protected T visitCreateTemporaryTableSource_(
            T visitedData,
            SourceIdentifier tableName,
            @Nullable SqlSourceId sqlSourceId,
            @Nullable List<T> sqlColumns
    ) {
        // A null column list means only the data result counts. Otherwise each column is folded
        // onto it; for example, data d with columns [a, b] gives acc(acc(d, a), b).
        if (sqlColumns == null) {
            return visitedData;
        }
        return StreamSupport.stream(sqlColumns).reduce(visitedData, accumulator);
    }

    @Override
    protected T visitSqlSource(
            SourceIdentifier alias,
            T visitedSelectQuery,
            List<Class<?>> columnClasses,
            List<VisitedParamInfo<T>> params,
            SqlSourceId sqlSourceId
    ) {
        // Only the external part of each parameter is folded, seeded with the query result. The
        // alias, column classes and source id carry no T value, and an empty parameter list
        // returns visitedSelectQuery as is.
        return StreamSupport.stream(params)
                .map(VisitedParamInfo::getFromExternal)
                .reduce(visitedSelectQuery, accumulator);
    }

    @Override
    protected T visitTableSource_(
            SourceIdentifier alias,
            T visitedTableName,
            List<T> visitedColumns,
            List<Class<?>> columnClasses,
            SqlSourceId sqlSourceId
    ) {
        // Seeded with the table-name result, then each column in list order. An empty column list
        // yields visitedTableName.
        return StreamSupport.stream(visitedColumns).reduce(visitedTableName, accumulator);
    }

    @Override
    protected T visitCustomSource(
            SourceIdentifier alias,
            CustomSourceId customSourceId,
            OrderedColumns<Class<?>> columns,
            List<T> visitedExternalExpressions,
            VisitedOrderedColumns<T> filter,
            Object customData
    ) {
        // The inner fold covers the filter's column expressions, starting from identity. It
        // becomes just identity when filter is null. The external expressions are then folded onto
        // that. For example, filter columns [f1, f2] and externals [e1] give acc(acc(acc(identity,
        // f1), f2), e1).
        return StreamSupport.stream(visitedExternalExpressions).reduce(filter == null ? identity :
                StreamSupport.stream(filter.getVisitedColumnExpressions()).reduce(identity, accumulator), accumulator);
    }

    @Override
    protected T visitDistinctSource(T visitedSource) {
        return visitedSource;
    }

    @Override
    protected T visitDualSource() {
        // A dual source has no children, so only the neutral value is left.
        return identity;
    }

    @Override
    protected T visitEmptySource(List<T> visitedColumns) {
        // An empty column list reduces to identity.
        return StreamSupport.stream(visitedColumns).reduce(identity, accumulator);
    }

    @Override
    protected T visitFilteredSource(T visitedSource, T filter) {
        // Source first, then the filter, matching parameter order.
        return accumulator.apply(visitedSource, filter);
    }

    @Override
    protected T visitLimitedSource(T visitedSource, int limit) {
        // The limit is an int, not a visited child, so the source result passes through unchanged.
        return visitedSource;
    }

    @Override
    protected T visitNitriteSource(
            SourceIdentifier alias,
            NoSqlStoreId noSqlStoreId,
            OrderedColumns<ColumnNameAndClass> columns,
            @Nullable NitriteExpression filter,
            @Nullable NoSqlOrderOptions order
    ) {
        // Filter and order here are store-specific objects rather than T results, so they add
        // nothing and the node counts as a leaf.
        return identity;
    }

    @Override
    protected T visitNoSqlFixedSource(List<NoSqlFixedSource.Document> documents) {
        return identity;
    }

    @Override
    protected T visitNoSqlSourcePrecursor(SourceIdentifier alias, T visitedSource) {
        return visitedSource;
    }

    @Override
    protected T visitOrderedSource(T visitedSource, List<VisitedOrderBy<T>> visitedOrder) {
        // Only the visited column of each order item is folded onto the source result. An empty
        // order list returns visitedSource.
        return StreamSupport.stream(visitedOrder).map(VisitedOrderBy::getVisitedColumn).reduce(visitedSource, accumulator);
    }

    @Override
    protected T visitFixedDataSource(SourceIdentifier alias, List<SourceIdentifier> columns, List<Object[]> data) {
        return identity;
    }

    @Override
    protected T visitJoinedSources(
            JoinedSources.JoinType type,
            T visitedLeft,
            T visitedRight,
            T condition
    ) {
        // Left, then right, then the join condition. The join type does not affect the result.
        return accumulator.apply(accumulator.apply(visitedLeft, visitedRight), condition);
    }

    @Override
    protected T visitProjectionSource(
            SourceIdentifier alias,
            T visitedSource,
            VisitedOrderedColumns<T> columns
    ) {
        // Seeded with the source result, then every column expression in order.
        return StreamSupport.stream(columns.getVisitedColumnExpressions()).reduce(visitedSource, accumulator);
    }

    @Override
    protected T visitRowNumeratorSource(SourceIdentifier alias, T visitedSource, List<T> windows, T startNumber) {
        // The start number is combined with the source first, then each window in order. For
        // example, source s, start n and windows [w] give acc(acc(s, n), w).
        return StreamSupport.stream(windows).reduce(accumulator.apply(visitedSource, startNumber), accumulator);
    }

    @Override
    protected T visitSourceWithOffset(T visitedSource, int offset) {
        return visitedSource;
    }

    @Override
    protected T visitTemporaryTableSource(SourceIdentifier alias, SourceIdentifier temporaryTableName, OrderedColumns<Class<?>> columnClasses, SqlSourceId sqlSourceId) {
        // A temporary table reference has no T children, so it yields identity.
        return identity;
    }

    @Override
    protected T visitUnionSource(SourceIdentifier alias, boolean all, List<T> visitedSources) {
        // The fold starts from identity rather than from the first source, so an empty union
        // yields identity. The all flag is ignored.
        return StreamSupport.stream(visitedSources).reduce(identity, accumulator);
    }

    @Override
    protected T visitGroupBySource(T visitedSource, List<T> groupByColumns) {
        return StreamSupport.stream(groupByColumns).reduce(visitedSource, accumulator);
    }

    @Override
    protected T visitSimpleGroupBySource(
            SourceIdentifier alias,
            T visitedSource,
            VisitedOrderedColumns<T> columns,
            VisitedOrderedColumns<T> groupByColumns,
            T visitedHaving
    ) {
        // The seed is the source result, or acc(source, having) when a having result is present.
        // Group-by expressions are folded next, then output columns. For example, source s, having
        // h, group-by [g] and columns [c] give acc(acc(acc(s, h), g), c).
        return StreamSupport.stream(columns.getVisitedColumnExpressions())
                .reduce(StreamSupport.stream(groupByColumns.getVisitedColumnExpressions()).reduce(visitedHaving == null ? visitedSource :
                        accumulator.apply(visitedSource, visitedHaving), accumulator), accumulator);
    }

    @Override
    protected T visitXodusSource(
            SourceIdentifier alias,
            NoSqlStoreId noSqlStoreId,
            OrderedColumns<ColumnNameAndClass> columns,
            @Nullable XodusExpression filter,
            @Nullable NoSqlOrderOptions order
    ) {
        return identity;
    }

    @Override
    protected T visitAssertSourceExpression(T visitedExpression, T visitedMessage) {
        return accumulator.apply(visitedExpression, visitedMessage);
    }

    @Override
    protected T visitFunctionSourceExpression(List<T> visitedArgs, Function<Object[], Object> function, Class<?> resultClass) {
        // Only the arguments are folded, starting from identity. The function and result class are
        // not tree nodes.
        return StreamSupport.stream(visitedArgs).reduce(identity, accumulator);
    }

    @Override
    protected T visitComposeSourceExpression(T visitedOperand, Function<Object, Object> function, Class<?> resultClass) {
        return visitedOperand;
    }

    @Override
    protected T visitCastSourceExpression(T visitedOperand, Class<?> classToCast) {
        return visitedOperand;
    }

    @Override
    protected T visitCastArraySourceExpression_(T visitedOperand, int length, boolean varying, @Nullable T sqlType) {
        // A missing SQL type is replaced by identity, so the accumulator is never passed null for
        // it.
        return accumulator.apply(visitedOperand, sqlType == null ? identity : sqlType);
    }

    @Override
    protected T visitCastNumericSourceExpression_(T visitedOperand, int precision, int scale, @Nullable T sqlType) {
        // Same null handling as the array cast: an absent SQL type contributes identity.
        return accumulator.apply(visitedOperand, sqlType == null ? identity : sqlType);
    }

    @Override
    protected T visitAliasedColumnSourceExpression(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
        // A column reference is a leaf with no T children.
        return identity;
    }

    @Override
    protected T visitNoSqlColumnPrecursorSourceExpression(SourceIdentifier sourcePrecursorAlias, ColumnNameAndClass columnNameAndClass) {
        return identity;
    }

    @Override
    protected T visitAggregateFunctionExpression(T visitedAggregateFunction) {
        return visitedAggregateFunction;
    }

    @Override
    protected T visitConstSourceExpression(Object value) {
        // Constants are leaves; the value itself is never inspected.
        return identity;
    }

    @Override
    protected T visitNullSourceExpression() {
        return identity;
    }

    @Override
    protected T visitScalarSourceExpression(T visitedSource) {
        return visitedSource;
    }

    @Override
    protected T visitSubstringSourceExpression(T visitedBaseExpression, T startPosition, T length) {
        // Combined as base, then start position, then length.
        return accumulator.apply(accumulator.apply(visitedBaseExpression, startPosition), length);
    }

    @Override
    protected T visitConcatSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitLeftPadSourceExpression(T visitedSource, int length, char padChar) {
        // Length and pad character are plain values, so only the operand result is kept.
        return visitedSource;
    }

    @Override
    protected T visitRightPadSourceExpression(T visitedSource, int length, char padChar) {
        return visitedSource;
    }

    @Override
    protected T visitPlusSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitMinSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitMaxSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitSubtractSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitMultiplySourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitDivideSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitModuloSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitRoundSourceExpression(T visitedOperand, int precision) {
        // Precision is an int and adds nothing; the operand passes through.
        return visitedOperand;
    }

    @Override
    protected T visitFloorSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitTruncateSourceExpression(T visitedOperand, T visitedLength) {
        return accumulator.apply(visitedOperand, visitedLength);
    }

    @Override
    protected T visitUnaryPositiveSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitUnaryNegativeSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitCaseSourceExpression(List<VisitedWhen<T, T>> visitedWhens, @Nullable T visitedElseExpression) {
        // Each branch combines its condition before its result, and those pairs are folded onto
        // the else result, or onto identity when there is no else. For example, whens [(c1, r1)]
        // with else e give acc(e, acc(c1, r1)).
        return StreamSupport.stream(visitedWhens)
                .map(w -> accumulator.apply(w.getVisitedCondition(), w.getVisitedResult()))
                .reduce(visitedElseExpression == null ? identity : visitedElseExpression, accumulator);
    }

    @Override
    protected T visitSearchedCaseSourceExpression(T visitedOperand, List<VisitedSearchWhen<T>> visitedWhens,
            @Nullable T visitedElseExpression) {
        // The seed combines the operand with the else result, or with identity when the else is
        // absent. Each branch's value-result pair is then folded on in list order.
        return StreamSupport.stream(visitedWhens)
                .map(w -> accumulator.apply(w.getVisitedValue(), w.getVisitedResult()))
                .reduce(accumulator.apply(visitedOperand, visitedElseExpression == null ? identity : visitedElseExpression), accumulator);
    }

    @Override
    protected T visitCoalesceSourceExpression(T visitedExpression, T visitedIfNull) {
        return accumulator.apply(visitedExpression, visitedIfNull);
    }

    @Override
    protected T visitDateSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitDateTimePartSourceExpression(T visitedOperand, ChronoField part) {
        return visitedOperand;
    }

    @Override
    protected T visitDateDiffSourceExpression(ChronoField part, T visitedStartDate, T visitedEndDate) {
        // Start date before end date. The chrono field is not a visited node.
        return accumulator.apply(visitedStartDate, visitedEndDate);
    }

    @Override
    protected T visitDateAddSourceExpression(ChronoField part, T visitedNumber, T visitedDate) {
        // Number before date, following parameter order; the chrono field is ignored.
        return accumulator.apply(visitedNumber, visitedDate);
    }

    @Override
    protected T visitAtTimeZoneSourceExpression(T visitedDateTime, T visitedTimeZone) {
        return accumulator.apply(visitedDateTime, visitedTimeZone);
    }

    @Override
    protected T visitDbEngDateTimeConvertSourceExpression(
            T visitedOperand,
            DbEngDateTimeConvertSourceExpression.ConversionType conversionType,
            int scale
    ) {
        // Conversion type and scale are plain values, so only the operand counts.
        return visitedOperand;
    }

    @Override
    protected T visitRightTrimSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitToLowerSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitDateTimeSourceExpression(T visitedYearExpression, T visitedMonthExpression,
                                              T visitedDayExpression, T visitedHoursExpression, T visitedMinutesExpression,
                                              T visitedSecondsExpression, T visitedNanosExpression) {
        // All seven components are folded from identity in year-to-nanos order.
        return RefStreams.of(
                visitedYearExpression,
                visitedMonthExpression,
                visitedDayExpression,
                visitedHoursExpression,
                visitedMinutesExpression,
                visitedSecondsExpression,
                visitedNanosExpression
        ).reduce(identity, accumulator);
    }

    @Override
    protected T visitCreateUUIDSourceExpression() {
        return identity;
    }

    @Override
    protected T visitCastToDateSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitCastToDateTimeSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitCastToTimeSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitLengthSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitGuardedValueSourceExpression(T visitedCondition, T visitedMessage,
            T visitedValue) {
        // Condition first, then message, then value.
        return accumulator.apply(accumulator.apply(visitedCondition, visitedMessage), visitedValue);
    }

    @Override
    protected T visitAndSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitOrSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitBooleanConstSourceExpression(boolean value) {
        return identity;
    }

    @Override
    protected T visitEqSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitNeqSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitGtSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitGteSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitLtSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitLteSourceExpression(T visitedLeft, T visitedRight) {
        return accumulator.apply(visitedLeft, visitedRight);
    }

    @Override
    protected T visitNotSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitIsNullSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitNotNullSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitInSourceExpression(T visitedOperand, List<T> visitedExpressions) {
        // Seeded with the operand, then each listed expression. An empty list yields
        // visitedOperand.
        return StreamSupport.stream(visitedExpressions).reduce(visitedOperand, accumulator);
    }

    @Override
    protected T visitInSubSourceExpression(T visitedOperand, T visitedSubSource) {
        // Operand before the sub-source result.
        return accumulator.apply(visitedOperand, visitedSubSource);
    }

    @Override
    protected T visitCastToBoolSourceExpression(T visitedOperand) {
        return visitedOperand;
    }

    @Override
    protected T visitExistsSourceExpression(T visitedSubSource) {
        // The sub-source result is the only child, so it passes through unchanged.
        return visitedSubSource;
    }

    @Override
    protected T visitNotExistsSourceExpression(T visitedSubSource) {
        return visitedSubSource;
    }

    @Override
    protected T visitLikeSourceExpression(T visitedOperand, T visitedPattern, @Nullable T visitedEscapeCharacter) {
        // Unlike the cast methods, a missing escape character is skipped rather than replaced by
        // identity, so only two values are combined in that case.
        T result = accumulator.apply(visitedOperand, visitedPattern);
        return visitedEscapeCharacter == null ? result : accumulator.apply(result, visitedEscapeCharacter);
    }

    @Override
    protected T visitAvgSourceAggregateFunction(T visitedColumn, boolean distinct) {
        // The distinct flag does not change the result; only the column counts.
        return visitedColumn;
    }

    @Override
    protected T visitCountSourceAggregateFunction(T visitedColumn, boolean distinct) {
        return visitedColumn;
    }

    @Override
    protected T visitCountRowsSourceAggregateFunction() {
        // Counting rows has no column argument, so it yields identity.
        return identity;
    }

    @Override
    protected T visitMinSourceAggregateFunction(T visitedColumn) {
        return visitedColumn;
    }

    @Override
    protected T visitMaxSourceAggregateFunction(T visitedColumn) {
        return visitedColumn;
    }

    @Override
    protected T visitSumSourceAggregateFunction(T visitedColumn, boolean distinct) {
        return visitedColumn;
    }
}
