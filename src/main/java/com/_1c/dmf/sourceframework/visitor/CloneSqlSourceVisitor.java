/*
 * Rebuilds a source-expression tree node by node, so that a subclass can override one visit method
 * and get back a copy of the whole tree with only that part replaced. Each visit method takes its
 * child results (the arguments named visited...) and hands them, with any plain attributes of the
 * node passed through unchanged, to the matching factory in SourceExpressions,
 * SourceAggregateFunctions or Sources. The type parameters set every result type to the concrete
 * tree types, so each method returns a node of the same kind it stands for. SQL pieces embedded in
 * sources, such as identifiers, types, operators and column definitions, come from the
 * CloneSqlVisitor given to the base class.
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
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.XodusExpression;
import com._1c.dmf.source.aggregate.SourceAggregateFunctions;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.DbEngDateTimeConvertSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sqlframework.visitor.CloneSqlVisitor;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.List;

import java8.util.function.Function;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.threeten.bp.temporal.ChronoField;

/**
 * Cloning tree visitor. Does not actually change anything, just clones the entire tree, letting you change
 * some component in the entire tree.
 *
 *
 * To change the tree descendants indiscriminately, use CloneSqlSourceVisitor as a base class and override its methods.
 *
 * @see AbstractSourceVisitor
 */
public class CloneSqlSourceVisitor extends AbstractSqlSourceVisitor<SourceExpression, BooleanSourceExpression,
        SourceAggregateFunction, Source, SqlIdentifier, SqlType, SqlOperator, ColumnDefinition> {

    /**
     * Uses a fresh CloneSqlVisitor for the SQL parts, so SQL identifiers, operators and types
     * inside sources are cloned the same way as the source nodes.
     */
    public CloneSqlSourceVisitor() {
        this(new CloneSqlVisitor());
    }

    /**
     * Lets a caller supply its own CloneSqlVisitor subclass, so changes to SQL nodes can be
     * combined with changes to source nodes in a single pass.
     */
    public CloneSqlSourceVisitor(CloneSqlVisitor sqlVisitor) {
        super(sqlVisitor);
    }


    /**
     * Rebuilds a function call from its argument results; the function object and result class are
     * reused as they are, so the copy evaluates with the same code and reports the same type.
     */
    @Override
    protected SourceExpression visitFunctionSourceExpression(List<SourceExpression> visitedArgs,
                                                             Function<Object[], Object> function,
                                                             Class<?> resultClass) {
        return SourceExpressions.sourceFunction(visitedArgs, function, resultClass);
    }

    /**
     * Same as the function case but for a single operand; the function and declared result class
     * are passed through unchanged.
     */
    @Override
    protected SourceExpression visitComposeSourceExpression(SourceExpression visitedOperand,
                                                            Function<Object, Object> function,
                                                            Class<?> resultClass) {
        return SourceExpressions.compose(visitedOperand, function, resultClass);
    }

    /**
     * Only the operand is a child result; the target class is an attribute of the node and is
     * copied as given.
     */
    @Override
    protected SourceExpression visitCastSourceExpression(SourceExpression visitedOperand, Class<?> classToCast) {
        return SourceExpressions.cast(visitedOperand, classToCast);
    }

    /**
     * Keeps length, the varying flag and the optional SQL type as given; a null sqlType is passed
     * on as null.
     */
    @Override
    protected SourceExpression visitCastArraySourceExpression_(SourceExpression visitedOperand,
                                                               int length,
                                                               boolean varying,
                                                               @Nullable SqlType sqlType) {
        return SourceExpressions.castArray(visitedOperand, length, varying, sqlType);
    }

    /**
     * Precision, scale and the optional SQL type are copied as given; only the operand is a child
     * result.
     */
    @Override
    protected SourceExpression visitCastNumericSourceExpression_(SourceExpression visitedOperand,
                                                                 int precision,
                                                                 int scale,
                                                                 @Nullable SqlType sqlType) {
        return SourceExpressions.castNumeric(visitedOperand, precision, scale, sqlType);
    }

    /**
     * A column reference has no child expressions, so both identifiers are reused directly to
     * build the new column node.
     */
    @Override
    protected SourceExpression visitAliasedColumnSourceExpression(SourceIdentifier sourceAlias,
                                                                  SourceIdentifier columnName) {
        return SourceExpressions.column(sourceAlias, columnName);
    }

    /**
     * Leaf node: the precursor alias and the name-and-class pair are reused directly.
     */
    @Override
    protected SourceExpression visitNoSqlColumnPrecursorSourceExpression(SourceIdentifier sourcePrecursorAlias,
                                                                         ColumnNameAndClass columnNameAndClass) {
        return SourceExpressions.noSqlColumnPrecursorSourceExpression(sourcePrecursorAlias, columnNameAndClass);
    }

    /**
     * Wraps the result for the aggregate function child back into an expression node; the
     * aggregate itself is rebuilt by the aggregate visit methods further down.
     */
    @Override
    protected SourceExpression visitAggregateFunctionExpression(SourceAggregateFunction visitedAggregateFunction) {
        return SourceExpressions.aggregate(visitedAggregateFunction);
    }

    /**
     * Leaf node: the constant value object is reused, not copied.
     */
    @Override
    protected SourceExpression visitConstSourceExpression(Object value) {
        return SourceExpressions.constant(value);
    }

    /**
     * Leaf node with no attributes; a new null expression is built each time.
     */
    @Override
    protected SourceExpression visitNullSourceExpression() {
        return SourceExpressions.null_();
    }

    /**
     * The sub-source is the child here, so a scalar subquery is copied as deeply as the source
     * visit methods go.
     */
    @Override
    protected SourceExpression visitScalarSourceExpression(Source visitedSource) {
        return SourceExpressions.scalar(visitedSource);
    }

    /**
     * All three parts are expressions, but only the first carries the visited prefix; each is
     * passed in the same position to the factory.
     */
    @Override
    protected SourceExpression visitSubstringSourceExpression(SourceExpression visitedBaseExpression,
                                                              SourceExpression startPosition,
                                                              SourceExpression length) {
        return SourceExpressions.substring(visitedBaseExpression, startPosition, length);
    }

    /**
     * Left and right keep their order, since concatenation is not commutative.
     */
    @Override
    protected SourceExpression visitConcatSourceExpression(SourceExpression visitedLeft, SourceExpression visitedRight) {
        return SourceExpressions.concat(visitedLeft, visitedRight);
    }

    /**
     * Length and pad character are node attributes copied as given; for example, length 5 with pad
     * char '0' stays 5 and '0' in the copy.
     */
    @Override
    protected SourceExpression visitLeftPadSourceExpression(SourceExpression visitedSource, int length, char padChar) {
        return SourceExpressions.leftPad(visitedSource, length, padChar);
    }

    @Override
    protected SourceExpression visitRightPadSourceExpression(SourceExpression visitedSource, int length, char padChar) {
        return SourceExpressions.rightPad(visitedSource, length, padChar);
    }

    /**
     * This and the following arithmetic methods keep operand order, which matters for subtract,
     * divide and modulo.
     */
    @Override
    protected SourceExpression visitPlusSourceExpression(SourceExpression visitedLeft, SourceExpression visitedRight) {
        return SourceExpressions.plus(visitedLeft, visitedRight);
    }

    /**
     * Builds the binary minimum of two expressions, not the aggregate MIN, which is handled by
     * visitMinSourceAggregateFunction.
     */
    @Override
    protected SourceExpression visitMinSourceExpression(SourceExpression visitedLeft, SourceExpression visitedRight) {
        return SourceExpressions.min(visitedLeft, visitedRight);
    }

    /**
     * Binary maximum of two expressions; the aggregate MAX has its own method.
     */
    @Override
    protected SourceExpression visitMaxSourceExpression(SourceExpression visitedLeft, SourceExpression visitedRight) {
        return SourceExpressions.max(visitedLeft, visitedRight);
    }

    /**
     * Left is the minuend and right the subtrahend; swapping them would change the result.
     */
    @Override
    protected SourceExpression visitSubtractSourceExpression(SourceExpression visitedLeft,
                                                             SourceExpression visitedRight) {
        return SourceExpressions.subtract(visitedLeft, visitedRight);
    }

    @Override
    protected SourceExpression visitMultiplySourceExpression(SourceExpression visitedLeft,
                                                             SourceExpression visitedRight) {
        return SourceExpressions.multiply(visitedLeft, visitedRight);
    }

    /**
     * Left is the dividend and right the divisor, passed in that order.
     */
    @Override
    protected SourceExpression visitDivideSourceExpression(SourceExpression visitedLeft,
                                                           SourceExpression visitedRight) {
        return SourceExpressions.divide(visitedLeft, visitedRight);
    }

    /**
     * Left is the dividend and right the divisor, passed in that order.
     */
    @Override
    protected SourceExpression visitModuloSourceExpression(SourceExpression visitedLeft,
                                                           SourceExpression visitedRight) {
        return SourceExpressions.modulo(visitedLeft, visitedRight);
    }

    /**
     * The precision is an int attribute of the node, not a child expression, so it is copied as
     * given.
     */
    @Override
    protected SourceExpression visitRoundSourceExpression(SourceExpression visitedOperand, int precision) {
        return SourceExpressions.round(visitedOperand, precision);
    }

    @Override
    protected SourceExpression visitFloorSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.floor(visitedOperand);
    }

    /**
     * Unlike round, the length here is itself an expression and so arrives as a child result.
     */
    @Override
    protected SourceExpression visitTruncateSourceExpression(SourceExpression visitedOperand,
                                                             SourceExpression visitedLength) {
        return SourceExpressions.truncate(visitedOperand, visitedLength);
    }

    /**
     * Unary plus is kept as its own node rather than dropped, so the copy has the same shape as
     * the input.
     */
    @Override
    protected SourceExpression visitUnaryPositiveSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.positive(visitedOperand);
    }

    @Override
    protected SourceExpression visitUnaryNegativeSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.negative(visitedOperand);
    }

    /**
     * Turns each visited branch back into a WHEN node, keeping branch order because the first
     * matching condition wins; a null else expression stays null.
     */
    @Override
    protected SourceExpression visitCaseSourceExpression(
            List<VisitedWhen<SourceExpression, BooleanSourceExpression>> visitedWhens,
            @Nullable SourceExpression visitedElseExpression) {
        // The stream preserves list order, so the condition and result pairs come out in the same
        // sequence as the input branches.
        return SourceExpressions.case_(StreamSupport.stream(visitedWhens)
                .map(visitedWhen -> SourceExpressions
                        .when(visitedWhen.getVisitedCondition(),
                                visitedWhen.getVisitedResult()))
                .collect(Collectors.toList()),
                visitedElseExpression);
    }

    /**
     * Form with an operand compared against each WHEN value; the operand, each value and result
     * pair, and the optional else part are all rebuilt from child results.
     */
    @Override
    protected SourceExpression visitSearchedCaseSourceExpression(
            SourceExpression visitedOperand,
            List<VisitedSearchWhen<SourceExpression>> visitedWhens,
            @Nullable SourceExpression visitedElseExpression) {
        // Uses searchWhen with a value rather than when with a condition, matching the
        // operand-comparison form of the case expression.
        return SourceExpressions.case_(
                visitedOperand,
                StreamSupport.stream(visitedWhens)
                        .map(visitedWhen -> SourceExpressions.searchWhen(visitedWhen.getVisitedValue(),
                                visitedWhen.getVisitedResult()))
                        .collect(Collectors.toList()),
                visitedElseExpression);
    }

    /**
     * The first argument is the value tested for null and the second is its replacement; order
     * matters.
     */
    @Override
    protected SourceExpression visitCoalesceSourceExpression(SourceExpression visitedExpression,
                                                             SourceExpression visitedIfNull) {
        return SourceExpressions.coalesce(visitedExpression, visitedIfNull);
    }

    @Override
    protected SourceExpression visitDateSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.date(visitedOperand);
    }

    /**
     * The ChronoField part, such as ChronoField.YEAR, is a node attribute copied as given.
     */
    @Override
    protected SourceExpression visitDateTimePartSourceExpression(SourceExpression visitedOperand,
                                                                 ChronoField part) {
        return SourceExpressions.dateTimePart(visitedOperand, part);
    }

    /**
     * The part is passed first and the dates after, matching the factory's parameter order; start
     * and end keep their order, since swapping them would flip the sign of the difference.
     */
    @Override
    protected SourceExpression visitDateDiffSourceExpression(ChronoField part,
                                                             SourceExpression visitedStartDate,
                                                             SourceExpression visitedEndDate) {
        return SourceExpressions.dateDiff(part, visitedStartDate, visitedEndDate);
    }

    /**
     * The number is the amount of the given part to add to the date, for example 3 with
     * ChronoField.MONTH_OF_YEAR.
     */
    @Override
    protected SourceExpression visitDateAddSourceExpression(ChronoField part,
                                                            SourceExpression visitedNumber,
                                                            SourceExpression visitedDate) {
        return SourceExpressions.dateAdd(part, visitedNumber, visitedDate);
    }

    @Override
    protected SourceExpression visitAtTimeZoneSourceExpression(SourceExpression visitedDateTime,
                                                               SourceExpression visitedTimeZone) {
        return SourceExpressions.atTimeZone(visitedDateTime, visitedTimeZone);
    }

    /**
     * The conversion type and scale are attributes copied as given; only the operand is a child
     * result.
     */
    @Override
    protected SourceExpression visitDbEngDateTimeConvertSourceExpression(
            SourceExpression visitedOperand,
            DbEngDateTimeConvertSourceExpression.ConversionType conversionType,
            int scale) {
        return SourceExpressions.dbEngDateTimeConvert(visitedOperand, conversionType, scale);
    }

    @Override
    protected SourceExpression visitRightTrimSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.rightTrim(visitedOperand);
    }

    @Override
    protected SourceExpression visitToLowerSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.toLower(visitedOperand);
    }

    /**
     * Seven components go to the factory in year, month, day, hours, minutes, seconds, nanos
     * order; keep this order in overrides, because all are of the same type and a swap would not
     * be caught at compile time.
     */
    @Override
    protected SourceExpression visitDateTimeSourceExpression(
            SourceExpression visitedYearExpression,
            SourceExpression visitedMonthExpression,
            SourceExpression visitedDayExpression,
            SourceExpression visitedHoursExpression,
            SourceExpression visitedMinutesExpression,
            SourceExpression visitedSecondsExpression,
            SourceExpression visitedNanosExpression) {
        return SourceExpressions.dateTime(visitedYearExpression, visitedMonthExpression, visitedDayExpression,
                visitedHoursExpression, visitedMinutesExpression, visitedSecondsExpression, visitedNanosExpression);
    }

    /**
     * Leaf node with no inputs; each call builds a new UUID expression node, not a UUID value.
     */
    @Override
    protected SourceExpression visitCreateUUIDSourceExpression() {
        return SourceExpressions.createUUID();
    }

    @Override
    protected SourceExpression visitCastToDateSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.castToDate(visitedOperand);
    }

    @Override
    protected SourceExpression visitCastToDateTimeSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.castToDateTime(visitedOperand);
    }

    @Override
    protected SourceExpression visitCastToTimeSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.castToTime(visitedOperand);
    }

    @Override
    protected SourceExpression visitLengthSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.length(visitedOperand);
    }

    /**
     * Condition, message and value keep their positions; the condition is a boolean child and the
     * other two are ordinary expressions.
     */
    @Override
    protected SourceExpression visitGuardedValueSourceExpression(BooleanSourceExpression visitedCondition,
                                                                 SourceExpression visitedMessage,
                                                                 SourceExpression visitedValue) {
        return SourceExpressions.guardedValue(visitedCondition, visitedMessage, visitedValue);
    }

    /**
     * Boolean operators return BooleanSourceExpression so they can be used again wherever a
     * condition is needed, such as filters, joins or having clauses.
     */
    @Override
    protected BooleanSourceExpression visitAndSourceExpression(BooleanSourceExpression visitedLeft,
                                                               BooleanSourceExpression visitedRight) {
        return SourceExpressions.and(visitedLeft, visitedRight);
    }

    @Override
    protected BooleanSourceExpression visitOrSourceExpression(BooleanSourceExpression visitedLeft,
                                                              BooleanSourceExpression visitedRight) {
        return SourceExpressions.or(visitedLeft, visitedRight);
    }

    /**
     * With a primitive boolean argument the boolean overload of constant is chosen, giving a
     * BooleanSourceExpression rather than the general constant built by
     * visitConstSourceExpression.
     */
    @Override
    protected BooleanSourceExpression visitBooleanConstSourceExpression(boolean value) {
        return SourceExpressions.constant(value);
    }

    @Override
    protected BooleanSourceExpression visitEqSourceExpression(SourceExpression visitedLeft,
                                                              SourceExpression visitedRight) {
        return SourceExpressions.eq(visitedLeft, visitedRight);
    }

    @Override
    protected BooleanSourceExpression visitNeqSourceExpression(SourceExpression visitedLeft,
                                                               SourceExpression visitedRight) {
        return SourceExpressions.neq(visitedLeft, visitedRight);
    }

    /**
     * For the comparisons the left operand is the subject; gt(a, b) means a greater than b, so
     * operand order must be kept.
     */
    @Override
    protected BooleanSourceExpression visitGtSourceExpression(SourceExpression visitedLeft,
                                                              SourceExpression visitedRight) {
        return SourceExpressions.gt(visitedLeft, visitedRight);
    }

    @Override
    protected BooleanSourceExpression visitGteSourceExpression(SourceExpression visitedLeft,
                                                               SourceExpression visitedRight) {
        return SourceExpressions.gte(visitedLeft, visitedRight);
    }

    @Override
    protected BooleanSourceExpression visitLtSourceExpression(SourceExpression visitedLeft,
                                                              SourceExpression visitedRight) {
        return SourceExpressions.lt(visitedLeft, visitedRight);
    }

    @Override
    protected BooleanSourceExpression visitLteSourceExpression(SourceExpression visitedLeft,
                                                               SourceExpression visitedRight) {
        return SourceExpressions.lte(visitedLeft, visitedRight);
    }

    @Override
    protected BooleanSourceExpression visitNotSourceExpression(BooleanSourceExpression visitedOperand) {
        return SourceExpressions.not(visitedOperand);
    }

    @Override
    protected BooleanSourceExpression visitIsNullSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.isNull(visitedOperand);
    }

    @Override
    protected BooleanSourceExpression visitNotNullSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.notNull(visitedOperand);
    }

    /**
     * List form of IN: each listed value is a child result, passed in the same order.
     */
    @Override
    protected BooleanSourceExpression visitInSourceExpression(SourceExpression visitedOperand,
                                                              List<SourceExpression> visitedExpressions) {
        return SourceExpressions.in(visitedOperand, visitedExpressions);
    }

    /**
     * Subquery form of IN: the same factory name with a Source argument selects the subquery
     * overload.
     */
    @Override
    protected BooleanSourceExpression visitInSubSourceExpression(SourceExpression visitedOperand,
                                                                 Source visitedSubSource) {
        return SourceExpressions.in(visitedOperand, visitedSubSource);
    }

    @Override
    protected BooleanSourceExpression visitCastToBoolSourceExpression(SourceExpression visitedOperand) {
        return SourceExpressions.castToBool(visitedOperand);
    }

    /**
     * Exists and not-exists each take only the sub-source child.
     */
    @Override
    protected BooleanSourceExpression visitExistsSourceExpression(Source visitedSubSource) {
        return SourceExpressions.exists(visitedSubSource);
    }

    @Override
    protected BooleanSourceExpression visitNotExistsSourceExpression(Source visitedSubSource) {
        return SourceExpressions.notExists(visitedSubSource);
    }

    /**
     * The escape character is optional; null means no escape expression and is passed on as null.
     */
    @Override
    protected BooleanSourceExpression visitLikeSourceExpression(SourceExpression visitedOperand,
                                                                SourceExpression visitedPattern,
                                                                @Nullable SourceExpression visitedEscapeCharacter) {
        return SourceExpressions.like(visitedOperand, visitedPattern, visitedEscapeCharacter);
    }

    /**
     * The distinct flag is copied as given; for example AVG(DISTINCT x) stays distinct in the
     * copy.
     */
    @Override
    protected SourceAggregateFunction visitAvgSourceAggregateFunction(SourceExpression visitedColumn,
                                                                      boolean distinct) {
        return SourceAggregateFunctions.avg(visitedColumn, distinct);
    }

    @Override
    protected SourceAggregateFunction visitCountSourceAggregateFunction(SourceExpression visitedColumn,
                                                                        boolean distinct) {
        return SourceAggregateFunctions.count(visitedColumn, distinct);
    }

    /**
     * COUNT of rows has no column child, so it is rebuilt from nothing.
     */
    @Override
    protected SourceAggregateFunction visitCountRowsSourceAggregateFunction() {
        return SourceAggregateFunctions.countRows();
    }

    @Override
    protected SourceAggregateFunction visitMinSourceAggregateFunction(SourceExpression visitedColumn) {
        return SourceAggregateFunctions.min(visitedColumn);
    }

    @Override
    protected SourceAggregateFunction visitMaxSourceAggregateFunction(SourceExpression visitedColumn) {
        return SourceAggregateFunctions.max(visitedColumn);
    }

    @Override
    protected SourceAggregateFunction visitSumSourceAggregateFunction(SourceExpression visitedColumn,
                                                                      boolean distinct) {
        return SourceAggregateFunctions.sum(visitedColumn, distinct);
    }

    /**
     * Alias, source id, column classes and custom data are reused as given; only the external
     * expressions and the filter come from child results.
     */
    @Override
    protected Source visitCustomSource(SourceIdentifier alias,
                                       CustomSourceId customSourceId,
                                       OrderedColumns<Class<?>> columns,
                                       List<SourceExpression> visitedExternalExpressions,
                                       @Nullable VisitedOrderedColumns<SourceExpression> filter,
                                       Object customData) {
        // A null filter stays null; otherwise the filter is rebuilt as ordered columns by pairing
        // each column name with its visited expression, for example names [a, b] with expressions
        // [e1, e2].
        return Sources.customSource(
                alias,
                customSourceId,
                columns,
                visitedExternalExpressions,
                filter == null ? null
                        : Sources.orderedColumns(
                        filter.getColumnNames(),
                        filter.getVisitedColumnExpressions()
                ),
                customData
        );
    }

    @Override
    protected Source visitDistinctSource(Source visitedSource) {
        return Sources.distinctSource(visitedSource);
    }

    /**
     * The dual source has no inputs and is built fresh.
     */
    @Override
    protected Source visitDualSource() {
        return Sources.dualSource();
    }

    /**
     * Empty-source columns are rebuilt from child results, but Sources.emptySource takes column
     * expressions only.
     */
    @Override
    protected Source visitEmptySource(List<SourceExpression> columns) {
        // The builder is sized to the column count, so n columns in give an immutable list of n
        // columns out.
        ImmutableList.Builder<ColumnSourceExpression> result = ImmutableList.builderWithExpectedSize(columns.size());

        for (SourceExpression column : columns) {
            // The cast throws ClassCastException if an overriding visit method returns anything
            // other than a ColumnSourceExpression for a column here.
            result.add((ColumnSourceExpression) column);
        }

        return Sources.emptySource(result.build());
    }

    @Override
    protected Source visitFilteredSource(Source visitedSource,
                                         BooleanSourceExpression filter) {
        return Sources.filteredSource(visitedSource, filter);
    }

    /**
     * The limit is an int attribute copied as given, for example 10 rows stays 10.
     */
    @Override
    protected Source visitLimitedSource(Source visitedSource, int limit) {
        return Sources.limitedSource(visitedSource, limit);
    }

    /**
     * No child sources: alias, store id, columns, the optional filter and the optional order are
     * passed to the factory as they are, nulls included.
     */
    @Override
    protected Source visitNitriteSource(SourceIdentifier alias,
                                        NoSqlStoreId noSqlStoreId, OrderedColumns<ColumnNameAndClass> columns,
                                        @Nullable NitriteExpression filter, @Nullable NoSqlOrderOptions order) {
        return Sources.nitriteSource(alias, noSqlStoreId, columns, filter, order);
    }

    /**
     * The document list is passed on as is; its elements are not visited.
     */
    @Override
    protected Source visitNoSqlFixedSource(
            List<NoSqlFixedSource.Document> documents) {
        return Sources.noSqlFixedSource(documents);
    }

    @Override
    protected Source visitNoSqlSourcePrecursor(
            SourceIdentifier alias, Source visitedSource) {
        return Sources.noSqlSourcePrecursor(alias, visitedSource);
    }

    /**
     * Each visited sort key is turned back into an order-by entry with its original direction,
     * keeping key order because earlier keys take priority in sorting.
     */
    @Override
    protected Source visitOrderedSource(Source visitedSource,
                                        List<VisitedOrderBy<SourceExpression>> visitedOrder) {
        return Sources.orderedSource(
                visitedSource,
                StreamSupport.stream(visitedOrder)
                        .map(visitedOrderBy ->
                                Sources.orderBy(visitedOrderBy.getVisitedColumn(),
                                        visitedOrderBy.getOrder()))
                        .collect(Collectors.toList()));
    }

    /**
     * Rows in data are Object arrays passed on as they are, with no per-value visit.
     */
    @Override
    protected Source visitFixedDataSource(SourceIdentifier alias,
                                          List<SourceIdentifier> columns, List<Object[]> data) {
        return Sources.fixedDataSource(alias, columns, data);
    }

    /**
     * The join type is copied as given; left and right keep their sides, which matters for outer
     * joins.
     */
    @Override
    protected Source visitJoinedSources(JoinedSources.JoinType type, Source visitedLeft,
                                        Source visitedRight, BooleanSourceExpression condition) {
        return Sources.joinedSources(type, visitedLeft, visitedRight, condition);
    }

    /**
     * The projection's columns are rebuilt by pairing the same column names with their visited
     * expressions.
     */
    @Override
    protected Source visitProjectionSource(SourceIdentifier alias,
                                           Source visitedSource,
                                           VisitedOrderedColumns<SourceExpression> columns) {
        return Sources.projectionSource(
                alias, visitedSource,
                Sources.orderedColumns(columns.getColumnNames(), columns.getVisitedColumnExpressions())
        );
    }

    /**
     * The window expressions and the start number are passed in the same order and positions as
     * received.
     */
    @Override
    protected Source visitRowNumeratorSource(SourceIdentifier alias,
                                             Source visitedSource,
                                             List<SourceExpression> windows,
                                             SourceExpression startNumber) {
        return Sources.rowNumerator(alias, visitedSource, windows, startNumber);
    }

    /**
     * The offset is an int attribute copied as given.
     */
    @Override
    protected Source visitSourceWithOffset(Source visitedSource, int offset) {
        return Sources.sourceWithOffset(visitedSource, offset);
    }

    /**
     * Leaf source: the alias, table name, column classes and optional SQL source id are reused
     * directly.
     */
    @Override
    protected Source visitTemporaryTableSource(SourceIdentifier alias,
                                               SourceIdentifier temporaryTableName,
                                               OrderedColumns<Class<?>> columnClasses, @Nullable SqlSourceId sqlSourceId) {
        return Sources.temporaryTableSource(alias, temporaryTableName, columnClasses, sqlSourceId);
    }

    /**
     * The all flag is copied as given; the member sources keep their order, and the union is
     * rebuilt from their child results.
     */
    @Override
    protected Source visitUnionSource(SourceIdentifier alias,
                                      boolean all,
                                      List<Source> visitedSources) {
        return Sources.unionSource(alias, all, visitedSources);
    }

    /**
     * The plain group-by form takes only the source and the list of grouping expressions.
     */
    @Override
    protected Source visitGroupBySource(Source visitedSource, List<SourceExpression> groupByColumns) {
        return Sources.groupBySource(visitedSource, groupByColumns);
    }

    /**
     * Aggregates and grouping columns are each rebuilt as ordered columns from names and visited
     * values, then passed with the having condition to the groupBySource overload that takes an
     * alias.
     */
    @Override
    protected Source visitSimpleGroupBySource(
            SourceIdentifier alias,
            Source visitedSource,
            VisitedOrderedColumns<SourceAggregateFunction> columns,
            VisitedOrderedColumns<SourceExpression> groupByColumns,
            BooleanSourceExpression visitedHaving) {
        return Sources.groupBySource(alias, visitedSource,
                Sources.orderedColumns(columns.getColumnNames(), columns.getVisitedColumnExpressions()),
                Sources.orderedColumns(groupByColumns.getColumnNames(), groupByColumns.getVisitedColumnExpressions()),
                visitedHaving
        );
    }

    /**
     * Like the Nitrite case, every argument is passed through as given, including a null filter or
     * order.
     */
    @Override
    protected Source visitXodusSource(SourceIdentifier alias, NoSqlStoreId storeId, OrderedColumns<ColumnNameAndClass> columns, @Nullable XodusExpression filter, @Nullable NoSqlOrderOptions order) {
        return Sources.xodusSource(alias, storeId, columns, filter, order);
    }

    @Override
    protected BooleanSourceExpression visitAssertSourceExpression(BooleanSourceExpression visitedExpression,
                                                                  SourceExpression visitedMessage) {
        return SourceExpressions.assert_(visitedExpression, visitedMessage);
    }

    /**
     * The visited SQL operator is cast to SelectOperator, so a CloneSqlVisitor that returns a
     * different operator type for this select causes a ClassCastException.
     */
    @Override
    protected Source visitCreateTemporarySqlTableSource(SqlOperator visitedSelectOperator, SqlSourceId sqlSourceId) {
        return Sources.createTemporarySqlTable((SelectOperator) visitedSelectOperator, sqlSourceId);
    }

    /**
     * The table name, optional SQL source id and optional column definitions are passed on
     * unchanged; only the data source is a child result.
     */
    @Override
    protected Source visitCreateTemporaryTableSource_(Source visitedData,
                                                      SourceIdentifier tableName,
                                                      @Nullable SqlSourceId sqlSourceId,
                                                      @Nullable List<ColumnDefinition> columns) {
        return Sources.createTemporaryTable(visitedData, tableName, sqlSourceId, columns);
    }

    /**
     * The visited query is cast to SqlQuery, and each parameter is rebuilt from its SQL name and
     * its getFromExternal value.
     */
    @Override
    protected Source visitSqlSource(SourceIdentifier alias,
                                    SqlOperator visitedSelectQuery,
                                    List<Class<?>> columnClasses,
                                    List<VisitedParamInfo<SourceExpression>> params,
                                    SqlSourceId sqlSourceId) {
        // The parameter list keeps its order, so positional matching between the query and its
        // parameters still holds in the copy.
        return Sources.sqlSource(
                alias,
                (SqlQuery) visitedSelectQuery,
                columnClasses,
                StreamSupport.stream(params)
                        .map(paramInfo -> Sources.paramInfo(paramInfo.getSqlParamName(), paramInfo.getFromExternal()))
                        .collect(Collectors.toList()),
                sqlSourceId
        );
    }

    /**
     * The table name and column identifiers come back from the SQL visitor, while the alias,
     * column classes and SQL source id are reused as given.
     */
    @Override
    protected Source visitTableSource_(SourceIdentifier alias,
                                       SqlIdentifier visitedTableName,
                                       List<SqlIdentifier> visitedColumns,
                                       List<Class<?>> columnClasses,
                                       SqlSourceId sqlSourceId) {
        return Sources.tableSource(alias, visitedTableName, visitedColumns, columnClasses, sqlSourceId);
    }
}
