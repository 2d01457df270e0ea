/*
 * Turns a tree of source expressions, boolean conditions and aggregate functions into executable
 * function objects. It walks the tree with the inherited visitor and builds each node's function
 * from the functions already built for its children. Two stacks record the node whose hook is
 * running, so the arithmetic, comparison and MIN/MAX hooks can go back to the original node, ask
 * the evaluation context for the operand or column types, and add implicit casts (UUID to bytes,
 * numeric widening) before a compare helper or result class is chosen. Nested sources inside
 * expressions, as in scalar subqueries, IN over a sub-source or EXISTS, are passed to the context
 * for evaluation. The source-specific hooks all throw, because this builder only produces
 * expression, condition and aggregate functions. Unary negation is rewritten as subtraction from
 * zero before dispatch.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.aggregate.AvgColumnSourceAggregator;
import com._1c.dmf.internal.sourceframework.aggregate.CountColumnSourceAggregator;
import com._1c.dmf.internal.sourceframework.aggregate.CountRowsSourceAggregator;
import com._1c.dmf.internal.sourceframework.aggregate.DistinctSourceAggregatorWithColumn;
import com._1c.dmf.internal.sourceframework.aggregate.IColumnSourceAggregator;
import com._1c.dmf.internal.sourceframework.aggregate.MinMaxColumnSourceAggregator;
import com._1c.dmf.internal.sourceframework.aggregate.SourceAggregatorWithColumn;
import com._1c.dmf.internal.sourceframework.aggregate.SumColumnSourceAggregator;
import com._1c.dmf.internal.sourceframework.expression.AtTimeZoneSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.BinaryBooleanSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.BooleanConstSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.CaseSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.CastArraySourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.CastNumericSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.CastSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.CastToBoolSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.CastToDateSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.CastToDateTimeSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.CastToTimeSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.CoalesceSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.ColumnSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.ComposeSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.ConcatSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.ConstSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.CreateUUIDSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.DateAddSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.DateDiffSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.DateSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.DateTimePartSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.DateTimeSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.DbEngDateTimeConvertSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.DivideSourceExpressionFunctions;
import com._1c.dmf.internal.sourceframework.expression.EqSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.ExistsSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.FloorSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.FunctionSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.ImplicitNumericCastHelper;
import com._1c.dmf.internal.sourceframework.expression.InConstantsSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.InSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.InSubSourceSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.IsNullSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.LeftPadSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.LikeSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.LtSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.LteSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.MaxSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.MinSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.ModuloSourceExpressionFunctions;
import com._1c.dmf.internal.sourceframework.expression.MultiplySourceExpressionFunctions;
import com._1c.dmf.internal.sourceframework.expression.NeqSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.NotNullSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.NotSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.PlusSourceExpressionFunctions;
import com._1c.dmf.internal.sourceframework.expression.RightPadSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.RightTrimSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.RoundSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.ScalarSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.SearchedCaseSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.SubstringSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.SubtractSourceExpressionFunctions;
import com._1c.dmf.internal.sourceframework.expression.ToLowerSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.TruncateSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.values.CompareHelper;
import com._1c.dmf.internal.sourceframework.values.CompareHelpers;
import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.NitriteExpression;
import com._1c.dmf.source.NoSqlFixedSource;
import com._1c.dmf.source.NoSqlOrderOptions;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.XodusExpression;
import com._1c.dmf.source.aggregate.MaxSourceAggregateFunction;
import com._1c.dmf.source.aggregate.MinSourceAggregateFunction;
import com._1c.dmf.source.expression.BinarySourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.CompareSourceExpression;
import com._1c.dmf.source.expression.DbEngDateTimeConvertSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.source.expression.UnaryNegativeSourceExpression;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com._1c.dmf.sourceframework.SourceAggregator;
import com._1c.dmf.sourceframework.visitor.AbstractSourceVisitor;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.SelectOperator;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.utils.common.BigDecimalUtil;
import com.e1c.g5rt.utils.common.Converter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import java8.util.function.Function;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.threeten.bp.temporal.ChronoField;

/**
 * The four type arguments set what each visit returns: ISourceExpressionFunction for value
 * expressions, BooleanSourceExpressionFunction for conditions, SourceAggregator for aggregate
 * functions and ISourceEngine for sources. The builder keeps per-instance stacks that every visit
 * call pushes and pops, so each build call must run to completion before the next one starts on
 * the same instance.
 */
public class SourceExpressionFunctionBuilder
  extends
    AbstractSourceVisitor<ISourceExpressionFunction, BooleanSourceExpressionFunction, SourceAggregator, ISourceEngine>
{
  /**
   * Supplies the result type of any sub-expression or column, the settings used to pick compare
   * helpers and min/max aggregators, and the evaluation of nested sources in visit(Source).
   */
  private final ISourceEvaluationContext context;
  /**
   * Holds the aggregate functions being visited, innermost last.
   * visitMin/MaxSourceAggregateFunction read the top entry to find the column whose type decides
   * the aggregator's value class.
   */
  private final List<SourceAggregateFunction> aggregateFunctionsStack = Lists.newArrayList();
  /**
   * Holds the non-boolean and boolean expressions being visited, innermost last. The arithmetic
   * and comparison hooks cast the top entry back to BinarySourceExpression or
   * CompareSourceExpression to ask the context for operand types, which the already-built child
   * functions cannot give.
   */
  private final List<SourceExpression> expressionsStack = Lists.newArrayList();

  /**
   * The context is stored as given and is used for the whole life of the builder. Nothing here
   * checks it for null, so a null context fails only when a hook first calls it.
   */
  public SourceExpressionFunctionBuilder(ISourceEvaluationContext context)
  {
    this.context = context;
  }

  /**
   * Entry point for value expressions. It goes through the overridden visit, so the expression is
   * pushed before any hook runs and getCurrentExpression has a node to return.
   */
  public ISourceExpressionFunction build(SourceExpression expression)
  {
    return visit(expression);
  }

  /**
   * Entry point for conditions, for example a filter or join predicate. It uses the same push/pop
   * wrapping as the value overload.
   */
  public BooleanSourceExpressionFunction build(BooleanSourceExpression expression)
  {
    return visit(expression);
  }

  /**
   * Entry point for aggregate functions. visit pushes the aggregate so the MIN/MAX hooks can read
   * its column.
   */
  public SourceAggregator build(SourceAggregateFunction aggregateFunction)
  {
    return visit(aggregateFunction);
  }

  /**
   * Pushing before super.visit and popping after it means that, while a hook runs, the top of the
   * stack is that hook's own node and not a child. The children are visited inside super.visit and
   * have already been popped by the time the parent hook reads the stack.
   */
  @Override
  public BooleanSourceExpressionFunction visit(BooleanSourceExpression expression)
  {
    expressionsStack.add(expression);
    BooleanSourceExpressionFunction result = super.visit(expression);
    expressionsStack.remove(expressionsStack.size() - 1);
    return result;
  }

  /**
   * Value expressions are dispatched here. Negation and boolean nodes are redirected before the
   * push so that each node ends up on the stack exactly once, in the overload that builds it.
   */
  @Override
  public ISourceExpressionFunction visit(SourceExpression expression)
  {
    // Unary negation is evaluated as 0 - operand
    if (expression instanceof UnaryNegativeSourceExpression)
    {
      // The synthetic subtract node goes back through this same method, so it is the node pushed
      // when visitSubtractSourceExpression runs and the implicit numeric cast sees its two
      // operands. For example, -price is built as 0 - price. For this reason
      // visitUnaryNegativeSourceExpression is never meant to be reached.
      return visit(SourceExpressions.subtract(SourceExpressions.constant(0),
          ((UnaryNegativeSourceExpression)expression).getOperand()));
    }
    else if (expression instanceof BooleanSourceExpression)
    {
      // A boolean node is used as a value by building it through the boolean overload. That
      // overload does the push, and the BooleanSourceExpressionFunction it returns is used
      // directly as the value function.
      return visit((BooleanSourceExpression)expression);
    }

    // This push/pop pair is what lets getCurrentExpression return this node to the hook chosen by
    // super.visit.
    expressionsStack.add(expression);
    ISourceExpressionFunction result = super.visit(expression);
    expressionsStack.remove(expressionsStack.size() - 1);
    return result;
  }

  /**
   * Same wrapping as for expressions, applied to the aggregate stack. It lets
   * visitMin/MaxSourceAggregateFunction recover their own node from the built operand function
   * alone.
   */
  @Override
  public SourceAggregator visit(SourceAggregateFunction aggregateFunction)
  {
    aggregateFunctionsStack.add(aggregateFunction);
    SourceAggregator result = super.visit(aggregateFunction);
    aggregateFunctionsStack.remove(aggregateFunctionsStack.size() - 1);
    return result;
  }

  /**
   * Sources are not built here. The context evaluates them into an engine, which scalar,
   * IN-sub-source and EXISTS hooks then wrap. Because of this override, the source-specific hooks
   * below are not used by this builder.
   */
  @Override
  public ISourceEngine visit(Source source)
  {
    return context.evaluate(source);
  }

  /**
   * This hook and every other source-shape hook down to visitXodusSource throws
   * UnsupportedOperationException. Source structure is handled by the context's own evaluation,
   * and this builder only produces expression functions.
   */
  @Override
  protected ISourceEngine visitCreateTemporarySqlTableSource(SelectOperator selectOperator, SqlSourceId sqlSourceId)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitCreateTemporaryTableSource(ISourceEngine visitedData, SourceIdentifier tableName,
      SqlSourceId sqlSourceId, ImmutableList<ColumnDefinition> temporarySqlColumns)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Custom sources, with their external expressions and projection columns, are likewise left to
   * the context.
   */
  @Override
  protected ISourceEngine visitCustomSource(SourceIdentifier alias, CustomSourceId customSourceId,
      OrderedColumns<Class<?>> columns, List<ISourceExpressionFunction> visitedExternalExpressions,
      VisitedOrderedColumns<ISourceExpressionFunction> projectionColumns, Object customData)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitDistinctSource(ISourceEngine visitedSource)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitDualSource()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitEmptySource(List<ISourceExpressionFunction> visitedColumns)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Filtering and limiting are source operations and are refused here like the rest.
   */
  @Override
  protected ISourceEngine visitFilteredSource(ISourceEngine visitedSource, BooleanSourceExpressionFunction filter)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitLimitedSource(ISourceEngine visitedSource, int limit)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitNitriteSource(SourceIdentifier alias, NoSqlStoreId noSqlStoreId,
      OrderedColumns<ColumnNameAndClass> columns, @Nullable NitriteExpression filter, @Nullable NoSqlOrderOptions order)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitNoSqlFixedSource(List<NoSqlFixedSource.Document> documents)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitNoSqlSourcePrecursor(SourceIdentifier alias, ISourceEngine visitedSource)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitOrderedSource(ISourceEngine visitedSource,
      List<VisitedOrderBy<ISourceExpressionFunction>> visitedOrder)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitFixedDataSource(SourceIdentifier alias, List<SourceIdentifier> columns,
      List<Object[]> data)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Joins are refused too. Their boolean conditions are built through
   * build(BooleanSourceExpression) by whatever evaluates the join.
   */
  @Override
  protected ISourceEngine visitJoinedSources(JoinedSources.JoinType type, ISourceEngine visitedLeft,
      ISourceEngine visitedRight, BooleanSourceExpressionFunction condition)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitProjectionSource(SourceIdentifier alias, ISourceEngine visitedSource,
      VisitedOrderedColumns<ISourceExpressionFunction> visitedColumns)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitRowNumeratorSource(SourceIdentifier alias, ISourceEngine visitedSource,
      List<ISourceExpressionFunction> windows, ISourceExpressionFunction startNumber)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitSourceWithOffset(ISourceEngine visitedSource, int offset)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitSqlSource(SourceIdentifier alias, SqlQuery sqlQuery, List<Class<?>> columnClasses,
      List<VisitedParamInfo<ISourceExpressionFunction>> visitedParamInfoList, SqlSourceId sqlSourceId)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitUnionSource(SourceIdentifier alias, boolean all, List<ISourceEngine> visitedSources)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitTableSource(SourceIdentifier alias, SqlIdentifier table, List<SqlIdentifier> columns,
      List<Class<?>> columnClasses, SqlSourceId sqlSourceId)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitTemporaryTableSource(SourceIdentifier alias, SourceIdentifier table,
      OrderedColumns<Class<?>> columnClasses, SqlSourceId sqlSourceId)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  protected ISourceEngine visitGroupBySource(ISourceEngine visitedSource,
      List<ISourceExpressionFunction> visitedGroupByColumns)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Grouping with aggregate columns is a source operation. Individual aggregators are built
   * through build(SourceAggregateFunction) instead.
   */
  @Override
  protected ISourceEngine visitSimpleGroupBySource(SourceIdentifier alias, ISourceEngine visitedSource,
      VisitedOrderedColumns<SourceAggregator> visitedColumns,
      VisitedOrderedColumns<ISourceExpressionFunction> visitedGroupByColumns,
      BooleanSourceExpressionFunction visitedHaving)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The last source-shape hook. NoSQL sources are also evaluated through the context and not built
   * here.
   */
  @Override
  protected ISourceEngine visitXodusSource(SourceIdentifier alias, NoSqlStoreId noSqlStoreId,
      OrderedColumns<ColumnNameAndClass> columns, @Nullable XodusExpression filter, @Nullable NoSqlOrderOptions order)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Pairs the condition with its message function. Both were built before this hook runs.
   */
  @Override
  protected BooleanSourceExpressionFunction visitAssertSourceExpression(
      BooleanSourceExpressionFunction visitedOperandFunction, ISourceExpressionFunction visitedMessageFunction)
  {
    return new AssertSourceExpressionFunction(visitedOperandFunction, visitedMessageFunction);
  }

  /**
   * Only the operands and the row-level function are passed on. The declared result class is not
   * part of the built function.
   */
  @Override
  protected ISourceExpressionFunction visitFunctionSourceExpression(List<ISourceExpressionFunction> visitedOperands,
      Function<Object[], Object> function, Class<?> resultClass)
  {
    return new FunctionSourceExpressionFunction(visitedOperands, function);
  }

  /**
   * Wraps a single operand with a function applied to its value. The implicit-cast code below uses
   * the same class to add UUID and numeric conversions.
   */
  @Override
  protected ISourceExpressionFunction visitComposeSourceExpression(ISourceExpressionFunction visitedOperand,
      Function<Object, Object> function, Class<?> resultClass)
  {
    return new ComposeSourceExpressionFunction(visitedOperand, function);
  }

  /**
   * A plain cast to a Java class. visitCastNumericSourceExpression also uses it as its first step.
   */
  @Override
  protected ISourceExpressionFunction visitCastSourceExpression(ISourceExpressionFunction visitedOperandFunction,
      Class<?> classToCast)
  {
    return new CastSourceExpressionFunction(visitedOperandFunction, classToCast);
  }

  /**
   * The length and varying flag go to the array cast. The SQL type is not part of the built
   * function.
   */
  @Override
  protected ISourceExpressionFunction visitCastArraySourceExpression(ISourceExpressionFunction visitedOperandFunction,
      int length, boolean varying, SqlType sqlType)
  {
    return new CastArraySourceExpressionFunction(visitedOperandFunction, length, varying);
  }

  /**
   * Converts in two steps: the operand is first cast to BigDecimal, and the numeric cast then
   * applies precision and scale to that BigDecimal. For example, precision 10 and scale 2 are
   * applied to a value that is already a BigDecimal. The SQL type is not passed on.
   */
  @Override
  protected ISourceExpressionFunction visitCastNumericSourceExpression(ISourceExpressionFunction visitedOperandFunction,
      int precision, int scale, SqlType sqlType)
  {
    return new CastNumericSourceExpressionFunction(
        visitCastSourceExpression(visitedOperandFunction, BigDecimal.class), precision, scale);
  }

  /**
   * Column references are resolved by source alias plus column name when the function runs against
   * a row.
   */
  @Override
  protected ISourceExpressionFunction visitAliasedColumnSourceExpression(SourceIdentifier sourceAlias,
      SourceIdentifier columnName)
  {
    return new ColumnSourceExpressionFunction(sourceAlias, columnName);
  }

  /**
   * Precursor columns are expected to have been replaced by real columns before this builder runs.
   * Reaching one here ends the build with a SourceException.
   */
  @Override
  protected ISourceExpressionFunction visitNoSqlColumnPrecursorSourceExpression(SourceIdentifier sourcePrecursorAlias,
      ColumnNameAndClass columnNameAndClass)
  {
    throw new SourceException(
        "NoSqlColumnPrecursorSourceExpression should be converted to column before building Source expression functions");
  }

  /**
   * Aggregates must already have become columns of a group-by source. The aggregator built for
   * this node is not used, and the build fails.
   */
  @Override
  protected ISourceExpressionFunction visitAggregateFunctionExpression(SourceAggregator visitedAggregateFunction)
  {
    throw new SourceException(
        "Aggregate function should be converted to column of GroupBySource before building Source expression functions");
  }

  /**
   * BigDecimal constants are passed through BigDecimalUtil.normalize before they are wrapped, so
   * every constant function holds the normalized form. Values of any other class, including null,
   * are wrapped unchanged.
   */
  @Override
  protected ISourceExpressionFunction visitConstSourceExpression(Object value)
  {
    if (value instanceof BigDecimal)
    {
      value = BigDecimalUtil.normalize((BigDecimal)value);
    }
    return new ConstSourceExpressionFunction(value);
  }

  /**
   * A null literal becomes a constant function holding null. The CASE, searched CASE and LIKE
   * hooks reuse it to fill a missing optional operand.
   */
  @Override
  protected ISourceExpressionFunction visitNullSourceExpression()
  {
    return new ConstSourceExpressionFunction(null);
  }

  /**
   * Wraps the engine produced by visit(Source), which the context evaluated.
   */
  @Override
  protected ISourceExpressionFunction visitScalarSourceExpression(ISourceEngine visitedSource)
  {
    return new ScalarSourceExpressionFunction(visitedSource);
  }

  /**
   * Start and length are expressions too, so they can vary per row.
   */
  @Override
  protected ISourceExpressionFunction visitSubstringSourceExpression(ISourceExpressionFunction visitedValue,
      ISourceExpressionFunction visitedStart, ISourceExpressionFunction visitedLength)
  {
    return new SubstringSourceExpressionFunction(visitedValue, visitedStart, visitedLength);
  }

  /**
   * Joins the two operand values. No implicit type cast is added here, unlike for the arithmetic
   * operators.
   */
  @Override
  protected ISourceExpressionFunction visitConcatSourceExpression(ISourceExpressionFunction visitedLeftOperandFunction,
      ISourceExpressionFunction visitedRightOperandFunction)
  {
    return new ConcatSourceExpressionFunction(visitedLeftOperandFunction, visitedRightOperandFunction);
  }

  /**
   * The target length and pad character are fixed when the function is built. Only the operand is
   * evaluated per row.
   */
  @Override
  protected ISourceExpressionFunction visitLeftPadSourceExpression(ISourceExpressionFunction visitedOperand,
      int length, char padChar)
  {
    return new LeftPadSourceExpressionFunction(visitedOperand, length, padChar);
  }

  @Override
  protected ISourceExpressionFunction visitRightPadSourceExpression(ISourceExpressionFunction visitedOperand,
      int length, char padChar)
  {
    return new RightPadSourceExpressionFunction(visitedOperand, length, padChar);
  }

  /**
   * Arithmetic hooks read the current node, which visit pushed, to get the operand types. When the
   * types differ, the implicit cast may wrap one operand. The factory then picks an addition for
   * the resulting class and applies it to the possibly wrapped operands.
   */
  @Override
  protected ISourceExpressionFunction visitPlusSourceExpression(ISourceExpressionFunction visitedLeftOperandFunction,
      ISourceExpressionFunction visitedRightOperandFunction)
  {
    ImplicitCastResult implicitCastResult = performImplicitNumericCast(
        (BinarySourceExpression)getCurrentExpression(), visitedLeftOperandFunction, visitedRightOperandFunction);
    return PlusSourceExpressionFunctions.create(implicitCastResult.getClazz(), implicitCastResult.getLeftFunction(),
        implicitCastResult.getRightFunction());
  }

  /**
   * Takes the smaller of two values with no implicit numeric cast, unlike the arithmetic hooks.
   */
  @Override
  protected ISourceExpressionFunction visitMinSourceExpression(ISourceExpressionFunction visitedLeft,
      ISourceExpressionFunction visitedRight)
  {
    return new MinSourceExpressionFunction(visitedLeft, visitedRight);
  }

  /**
   * Mirrors visitMinSourceExpression, keeping the larger value, also without a cast.
   */
  @Override
  protected ISourceExpressionFunction visitMaxSourceExpression(ISourceExpressionFunction visitedLeft,
      ISourceExpressionFunction visitedRight)
  {
    return new MaxSourceExpressionFunction(visitedLeft, visitedRight);
  }

  /**
   * Also handles the 0 - operand node created for unary negation. In that case the constant 0 is
   * the left operand, and its type takes part in the implicit cast.
   */
  @Override
  protected ISourceExpressionFunction visitSubtractSourceExpression(
      ISourceExpressionFunction visitedLeftOperandFunction, ISourceExpressionFunction visitedRightOperandFunction)
  {
    ImplicitCastResult implicitCastResult = performImplicitNumericCast(
        (BinarySourceExpression)getCurrentExpression(), visitedLeftOperandFunction, visitedRightOperandFunction);
    return SubtractSourceExpressionFunctions.create(implicitCastResult.getClazz(), implicitCastResult.getLeftFunction(),
        implicitCastResult.getRightFunction());
  }

  /**
   * Same pattern as addition: cast the operands, then choose the multiplication for the common
   * class.
   */
  @Override
  protected ISourceExpressionFunction visitMultiplySourceExpression(
      ISourceExpressionFunction visitedLeftOperandFunction, ISourceExpressionFunction visitedRightOperandFunction)
  {
    ImplicitCastResult implicitCastResult = performImplicitNumericCast(
        (BinarySourceExpression)getCurrentExpression(), visitedLeftOperandFunction, visitedRightOperandFunction);
    return MultiplySourceExpressionFunctions.create(implicitCastResult.getClazz(),
        implicitCastResult.getLeftFunction(), implicitCastResult.getRightFunction());
  }

  /**
   * Division is chosen by the common class, so the class the implicit cast settles on decides
   * which division the factory returns.
   */
  @Override
  protected ISourceExpressionFunction visitDivideSourceExpression(ISourceExpressionFunction visitedLeftOperandFunction,
      ISourceExpressionFunction visitedRightOperandFunction)
  {
    ImplicitCastResult implicitCastResult = performImplicitNumericCast(
        (BinarySourceExpression)getCurrentExpression(), visitedLeftOperandFunction, visitedRightOperandFunction);
    return DivideSourceExpressionFunctions.create(implicitCastResult.getClazz(), implicitCastResult.getLeftFunction(),
        implicitCastResult.getRightFunction());
  }

  /**
   * Modulo follows the same cast-then-factory pattern as the other arithmetic hooks.
   */
  @Override
  protected ISourceExpressionFunction visitModuloSourceExpression(ISourceExpressionFunction visitedLeftOperandFunction,
      ISourceExpressionFunction visitedRightOperandFunction)
  {
    ImplicitCastResult implicitCastResult = performImplicitNumericCast(
        (BinarySourceExpression)getCurrentExpression(), visitedLeftOperandFunction, visitedRightOperandFunction);
    return ModuloSourceExpressionFunctions.create(implicitCastResult.getClazz(), implicitCastResult.getLeftFunction(),
        implicitCastResult.getRightFunction());
  }

  /**
   * The rounding precision is a build-time constant. Truncation, in contrast, takes its scale as a
   * per-row expression.
   */
  @Override
  protected ISourceExpressionFunction visitRoundSourceExpression(ISourceExpressionFunction visitedOperand, int precision)
  {
    return new RoundSourceExpressionFunction(visitedOperand, precision);
  }

  @Override
  protected ISourceExpressionFunction visitFloorSourceExpression(ISourceExpressionFunction visitedOperand)
  {
    return new FloorSourceExpressionFunction(visitedOperand);
  }

  /**
   * Both the number and the scale are evaluated per row.
   */
  @Override
  protected ISourceExpressionFunction visitTruncateSourceExpression(ISourceExpressionFunction visitedNumber,
      ISourceExpressionFunction visitedScale)
  {
    return new TruncateSourceExpressionFunction(visitedNumber, visitedScale);
  }

  /**
   * Unary plus adds no wrapper. The operand's own function is returned.
   */
  @Override
  protected ISourceExpressionFunction visitUnaryPositiveSourceExpression(ISourceExpressionFunction visitedOperand)
  {
    return visitedOperand;
  }

  /**
   * visit(SourceExpression) rewrites negation before dispatch, so this hook is reached only if
   * that rewrite is bypassed. It then fails with an IllegalStateException.
   */
  @Override
  protected ISourceExpressionFunction visitUnaryNegativeSourceExpression(ISourceExpressionFunction visitedOperand)
  {
    throw new IllegalStateException("Should be replaced with subtract"); //$NON-NLS-1$
  }

  /**
   * Each visited WHEN becomes a When pair in the list's order. A missing ELSE is replaced by a
   * null constant function, so the CASE function always gets a non-null else operand.
   */
  @Override
  protected ISourceExpressionFunction visitCaseSourceExpression(
      List<VisitedWhen<ISourceExpressionFunction, BooleanSourceExpressionFunction>> whenThen,
      @Nullable ISourceExpressionFunction elseExpression)
  {
    return new CaseSourceExpressionFunction(
        StreamSupport.stream(whenThen)
            .map(whenWhen -> new CaseSourceExpressionFunction.When(whenWhen.getVisitedCondition(),
                whenWhen.getVisitedResult()))
            .collect(Collectors.toList()),
        (elseExpression == null) ? visitNullSourceExpression() : elseExpression);
  }

  /**
   * Like visitCaseSourceExpression, but each branch pairs a candidate value with its result, and
   * the tested value is built once and shared by all branches. A missing ELSE again becomes a null
   * constant.
   */
  @Override
  protected ISourceExpressionFunction visitSearchedCaseSourceExpression(
      ISourceExpressionFunction visitedValueExpression, List<VisitedSearchWhen<ISourceExpressionFunction>> whenThen,
      @Nullable ISourceExpressionFunction elseExpression)
  {
    return new SearchedCaseSourceExpressionFunction(visitedValueExpression,
        StreamSupport.stream(whenThen)
            .map(whenWhen -> new SearchedCaseSourceExpressionFunction.SearchWhen(whenWhen.getVisitedValue(),
                whenWhen.getVisitedResult()))
            .collect(Collectors.toList()),
        (elseExpression == null) ? visitNullSourceExpression() : elseExpression);
  }

  /**
   * Pairs the primary value with the value used in its place.
   */
  @Override
  protected ISourceExpressionFunction visitCoalesceSourceExpression(
      ISourceExpressionFunction visitedValueExpressionFunction, ISourceExpressionFunction visitedOtherwiseFunction)
  {
    return new CoalesceSourceExpressionFunction(visitedValueExpressionFunction, visitedOtherwiseFunction);
  }

  @Override
  protected ISourceExpressionFunction visitDateSourceExpression(ISourceExpressionFunction visitedOperandFunction)
  {
    return new DateSourceExpressionFunction(visitedOperandFunction);
  }

  /**
   * The part to extract is given as a ChronoField fixed at build time. Only the date-time operand
   * is evaluated per row.
   */
  @Override
  protected ISourceExpressionFunction visitDateTimePartSourceExpression(
      ISourceExpressionFunction visitedOperandFunction, ChronoField dateTimePart)
  {
    return new DateTimePartSourceExpressionFunction(visitedOperandFunction, dateTimePart);
  }

  /**
   * The unit is a ChronoField, and the two date-time operands are evaluated per row.
   */
  @Override
  protected ISourceExpressionFunction visitDateDiffSourceExpression(ChronoField dateTimePart,
      ISourceExpressionFunction visitedStartDateTimeExpression, ISourceExpressionFunction visitedEndDateTimeExpression)
  {
    return new DateDiffSourceExpressionFunction(dateTimePart, visitedStartDateTimeExpression,
        visitedEndDateTimeExpression);
  }

  /**
   * The added amount and the base date-time are expressions, and the unit is fixed at build time.
   */
  @Override
  protected ISourceExpressionFunction visitDateAddSourceExpression(ChronoField dateTimePartExpression,
      ISourceExpressionFunction valueExpression, ISourceExpressionFunction dateTimeExpession)
  {
    return new DateAddSourceExpressionFunction(dateTimePartExpression, valueExpression, dateTimeExpession);
  }

  @Override
  protected ISourceExpressionFunction visitAtTimeZoneSourceExpression(ISourceExpressionFunction dateTimeExpression,
      ISourceExpressionFunction timeZoneExpression)
  {
    return new AtTimeZoneSourceExpressionFunction(dateTimeExpression, timeZoneExpression);
  }

  /**
   * The conversion type and input time scale are fixed at build time. Only the time value is
   * evaluated per row.
   */
  @Override
  protected ISourceExpressionFunction visitDbEngDateTimeConvertSourceExpression(
      ISourceExpressionFunction visitedTimeExpression,
      DbEngDateTimeConvertSourceExpression.ConversionType conversionType, int inputTimeScale)
  {
    return new DbEngDateTimeConvertSourceExpressionFunction(visitedTimeExpression, conversionType, inputTimeScale);
  }

  @Override
  protected ISourceExpressionFunction visitRightTrimSourceExpression(ISourceExpressionFunction visitedExpression)
  {
    return new RightTrimSourceExpressionFunction(visitedExpression);
  }

  @Override
  protected ISourceExpressionFunction visitToLowerSourceExpression(ISourceExpressionFunction visitedOperand)
  {
    return new ToLowerSourceExpressionFunction(visitedOperand);
  }

  /**
   * Takes seven separate component expressions, from year down to nanoseconds, in that order.
   */
  @Override
  protected ISourceExpressionFunction visitDateTimeSourceExpression(
      ISourceExpressionFunction visitedYearExpressionFunction, ISourceExpressionFunction visitedMonthExpressionFunction,
      ISourceExpressionFunction visitedDayExpressionFunction, ISourceExpressionFunction visitedHoursExpressionFunction,
      ISourceExpressionFunction visitedMinutesExpressionFunction,
      ISourceExpressionFunction visitedSecondsExpressionFunction,
      ISourceExpressionFunction visitedNanosExpressionFunction)
  {
    return new DateTimeSourceExpressionFunction(visitedYearExpressionFunction, visitedMonthExpressionFunction,
        visitedDayExpressionFunction, visitedHoursExpressionFunction, visitedMinutesExpressionFunction,
        visitedSecondsExpressionFunction, visitedNanosExpressionFunction);
  }

  /**
   * Has no operands.
   */
  @Override
  protected ISourceExpressionFunction visitCreateUUIDSourceExpression()
  {
    return new CreateUUIDSourceExpressionFunction();
  }

  @Override
  protected ISourceExpressionFunction visitCastToDateSourceExpression(ISourceExpressionFunction visitedOperandFunction)
  {
    return new CastToDateSourceExpressionFunction(visitedOperandFunction);
  }

  @Override
  protected ISourceExpressionFunction visitCastToDateTimeSourceExpression(
      ISourceExpressionFunction visitedOperandFunction)
  {
    return new CastToDateTimeSourceExpressionFunction(visitedOperandFunction);
  }

  @Override
  protected ISourceExpressionFunction visitCastToTimeSourceExpression(ISourceExpressionFunction visitedOperandFunction)
  {
    return new CastToTimeSourceExpressionFunction(visitedOperandFunction);
  }

  @Override
  protected ISourceExpressionFunction visitLengthSourceExpression(ISourceExpressionFunction visitedOperand)
  {
    return new LengthSourceExpressionFunction(visitedOperand);
  }

  /**
   * AND and OR come from factory methods on the same binary class. They are built from
   * already-built boolean children without any cast.
   */
  @Override
  protected BooleanSourceExpressionFunction visitAndSourceExpression(BooleanSourceExpressionFunction visitedLeft,
      BooleanSourceExpressionFunction visitedRight)
  {
    return BinaryBooleanSourceExpressionFunction.andFunction(visitedLeft, visitedRight);
  }

  @Override
  protected BooleanSourceExpressionFunction visitOrSourceExpression(BooleanSourceExpressionFunction visitedLeft,
      BooleanSourceExpressionFunction visitedRight)
  {
    return BinaryBooleanSourceExpressionFunction.orFunction(visitedLeft, visitedRight);
  }

  /**
   * A literal true or false becomes a boolean constant function.
   */
  @Override
  protected BooleanSourceExpressionFunction visitBooleanConstSourceExpression(boolean value)
  {
    return new BooleanConstSourceExpressionFunction(value);
  }

  /**
   * Comparison hooks take the current node as a CompareSourceExpression. The cast step may wrap
   * the operands (UUID to bytes, numeric widening) and also returns the compare helper for the
   * common class, which the equality function receives.
   */
  @Override
  protected BooleanSourceExpressionFunction visitEqSourceExpression(ISourceExpressionFunction visitedLeft,
      ISourceExpressionFunction visitedRight)
  {
    ImplicitCastResult implicitCastResult = performImplicitCompareCast(
        (CompareSourceExpression)getCurrentExpression(), visitedLeft, visitedRight);
    return new EqSourceExpressionFunction(implicitCastResult.getLeftFunction(), implicitCastResult.getRightFunction(),
        implicitCastResult.getCompareHelper());
  }

  /**
   * Same cast step as equality, built as a not-equal function.
   */
  @Override
  protected BooleanSourceExpressionFunction visitNeqSourceExpression(ISourceExpressionFunction visitedLeft,
      ISourceExpressionFunction visitedRight)
  {
    ImplicitCastResult implicitCastResult = performImplicitCompareCast(
        (CompareSourceExpression)getCurrentExpression(), visitedLeft, visitedRight);
    return new NeqSourceExpressionFunction(implicitCastResult.getLeftFunction(), implicitCastResult.getRightFunction(),
        implicitCastResult.getCompareHelper());
  }

  /**
   * No greater-than function is built. a > b is built as b < a by passing the operands to Lt in
   * swapped order. For example, 5 > 3 becomes Lt(3, 5), which is true. Both operands keep whatever
   * casts the cast step added.
   */
  @Override
  protected BooleanSourceExpressionFunction visitGtSourceExpression(ISourceExpressionFunction visitedLeft,
      ISourceExpressionFunction visitedRight)
  {
    ImplicitCastResult implicitCastResult = performImplicitCompareCast(
        (CompareSourceExpression)getCurrentExpression(), visitedLeft, visitedRight);
    return new LtSourceExpressionFunction(implicitCastResult.getRightFunction(), implicitCastResult.getLeftFunction(),
        implicitCastResult.getCompareHelper());
  }

  /**
   * a >= b is built as b <= a through Lte with the operands swapped. For example, 4 >= 4 becomes
   * Lte(4, 4).
   */
  @Override
  protected BooleanSourceExpressionFunction visitGteSourceExpression(ISourceExpressionFunction visitedLeft,
      ISourceExpressionFunction visitedRight)
  {
    ImplicitCastResult implicitCastResult = performImplicitCompareCast(
        (CompareSourceExpression)getCurrentExpression(), visitedLeft, visitedRight);
    return new LteSourceExpressionFunction(implicitCastResult.getRightFunction(), implicitCastResult.getLeftFunction(),
        implicitCastResult.getCompareHelper());
  }

  /**
   * Left and right keep their original order here, unlike visitGtSourceExpression.
   */
  @Override
  protected BooleanSourceExpressionFunction visitLtSourceExpression(ISourceExpressionFunction visitedLeft,
      ISourceExpressionFunction visitedRight)
  {
    ImplicitCastResult implicitCastResult = performImplicitCompareCast(
        (CompareSourceExpression)getCurrentExpression(), visitedLeft, visitedRight);
    return new LtSourceExpressionFunction(implicitCastResult.getLeftFunction(), implicitCastResult.getRightFunction(),
        implicitCastResult.getCompareHelper());
  }

  @Override
  protected BooleanSourceExpressionFunction visitLteSourceExpression(ISourceExpressionFunction visitedLeft,
      ISourceExpressionFunction visitedRight)
  {
    ImplicitCastResult implicitCastResult = performImplicitCompareCast(
        (CompareSourceExpression)getCurrentExpression(), visitedLeft, visitedRight);
    return new LteSourceExpressionFunction(implicitCastResult.getLeftFunction(), implicitCastResult.getRightFunction(),
        implicitCastResult.getCompareHelper());
  }

  /**
   * Also used by visitNotExistsSourceExpression to negate an EXISTS function.
   */
  @Override
  protected BooleanSourceExpressionFunction visitNotSourceExpression(
      BooleanSourceExpressionFunction visitedOperandFunction)
  {
    return new NotSourceExpressionFunction(visitedOperandFunction);
  }

  @Override
  protected BooleanSourceExpressionFunction visitIsNullSourceExpression(
      ISourceExpressionFunction visitedOperandFunction)
  {
    return new IsNullSourceExpressionFunction(visitedOperandFunction);
  }

  @Override
  protected BooleanSourceExpressionFunction visitNotNullSourceExpression(
      ISourceExpressionFunction visitedOperandFunction)
  {
    return new NotNullSourceExpressionFunction(visitedOperandFunction);
  }

  /**
   * If every list item is a constant and no value is null or a byte array, IN is built over a
   * precomputed set of values. Otherwise each item is evaluated per row. Duplicates collapse: x IN
   * (1, 2, 2) gives the set {1, 2}, while x IN (1, NULL) takes the general path.
   */
  @Override
  protected BooleanSourceExpressionFunction visitInSourceExpression(ISourceExpressionFunction visitedOperandFunction,
      List<ISourceExpressionFunction> visitedExpressionFunctions)
  {
    if (StreamSupport.stream(visitedExpressionFunctions).allMatch(ConstSourceExpressionFunction.class::isInstance))
    {
      // Constant functions do not need a row, so apply(null) yields each constant's value once
      // when the function is built.
      Set<Object> values = StreamSupport.stream(visitedExpressionFunctions).map(f -> f.apply(null))
          .collect(Collectors.toSet());
      // byte[] values go to the general path because Java arrays compare and hash by identity, so
      // a set lookup would not match an equal array. A null value also sends the list to the
      // general function.
      if (!values.contains(null) && !StreamSupport.stream(values).anyMatch(byte[].class::isInstance))
      {
        return new InConstantsSourceExpressionFunction(visitedOperandFunction, values);
      }
    }
    return new InSourceExpressionFunction(visitedOperandFunction, visitedExpressionFunctions);
  }

  /**
   * Pairs the tested value with the engine that the context produced for the sub-source.
   */
  @Override
  protected BooleanSourceExpressionFunction visitInSubSourceExpression(ISourceExpressionFunction visitedOperandFunction,
      ISourceEngine visitedSubSource)
  {
    return new InSubSourceSourceExpressionFunction(visitedOperandFunction, visitedSubSource);
  }

  @Override
  protected BooleanSourceExpressionFunction visitCastToBoolSourceExpression(
      ISourceExpressionFunction visitedOperandFunction)
  {
    return new CastToBoolSourceExpressionFunction(visitedOperandFunction);
  }

  /**
   * Wraps the sub-source engine produced by the context.
   */
  @Override
  protected BooleanSourceExpressionFunction visitExistsSourceExpression(ISourceEngine visitedSubSource)
  {
    return new ExistsSourceExpressionFunction(visitedSubSource);
  }

  /**
   * NOT EXISTS is built by composing the EXISTS and NOT hooks, not as a function of its own.
   */
  @Override
  protected BooleanSourceExpressionFunction visitNotExistsSourceExpression(ISourceEngine visitedSubSource)
  {
    return visitNotSourceExpression(visitExistsSourceExpression(visitedSubSource));
  }

  /**
   * A missing escape character is replaced by a null constant function, so the LIKE function
   * always gets three operands.
   */
  @Override
  protected BooleanSourceExpressionFunction visitLikeSourceExpression(
      ISourceExpressionFunction visitedSourceExpressionFunction, ISourceExpressionFunction visitedPatternFunction,
      @Nullable ISourceExpressionFunction visitedEscapeCharacter)
  {
    return new LikeSourceExpressionFunction(visitedSourceExpressionFunction, visitedPatternFunction,
        (visitedEscapeCharacter == null) ? visitNullSourceExpression() : visitedEscapeCharacter);
  }

  /**
   * The distinct flag only chooses the wrapper around a new average aggregator (see
   * createSourceAggregatorWithColumn).
   */
  @Override
  protected SourceAggregator visitAvgSourceAggregateFunction(ISourceExpressionFunction visitedOperandFunction,
      boolean distinct)
  {
    return createSourceAggregatorWithColumn(visitedOperandFunction, new AvgColumnSourceAggregator(), distinct);
  }

  /**
   * Counts values of the operand. The distinct flag chooses the wrapper as for AVG.
   */
  @Override
  protected SourceAggregator visitCountSourceAggregateFunction(ISourceExpressionFunction visitedOperandFunction,
      boolean distinct)
  {
    return createSourceAggregatorWithColumn(visitedOperandFunction, new CountColumnSourceAggregator(), distinct);
  }

  /**
   * Counting rows needs no operand and has no distinct form.
   */
  @Override
  protected SourceAggregator visitCountRowsSourceAggregateFunction()
  {
    return new CountRowsSourceAggregator();
  }

  /**
   * MIN needs the value class of its column, so it reads its own node from the aggregate stack and
   * asks the context for that column's type. An unknown type (null) falls back to BigDecimal. MIN
   * has no distinct form, so the column aggregator is always wrapped in the non-distinct
   * SourceAggregatorWithColumn.
   */
  @Override
  protected SourceAggregator visitMinSourceAggregateFunction(ISourceExpressionFunction visitedOperandFunction)
  {
    // The cast holds because visit(SourceAggregateFunction) pushed this very node before
    // dispatching to this hook.
    MinSourceAggregateFunction aggregate = (MinSourceAggregateFunction)getCurrentAggregate();
    ResultType.ResultClass type = context.getType(aggregate.getColumn());
    Class<?> clazz = (type == null) ? BigDecimal.class : type.toClass();
    return new SourceAggregatorWithColumn(visitedOperandFunction,
        MinMaxColumnSourceAggregator.minColumnSourceAggregator(context.getSettings(), clazz));
  }

  /**
   * Mirrors visitMinSourceAggregateFunction, including the BigDecimal fallback for a column of
   * unknown type.
   */
  @Override
  protected SourceAggregator visitMaxSourceAggregateFunction(ISourceExpressionFunction visitedOperandFunction)
  {
    MaxSourceAggregateFunction aggregate = (MaxSourceAggregateFunction)getCurrentAggregate();
    ResultType.ResultClass type = context.getType(aggregate.getColumn());
    Class<?> clazz = (type == null) ? BigDecimal.class : type.toClass();
    return new SourceAggregatorWithColumn(visitedOperandFunction,
        MinMaxColumnSourceAggregator.maxColumnSourceAggregator(context.getSettings(), clazz));
  }

  /**
   * SUM follows AVG and COUNT: a fresh column aggregator, wrapped according to the distinct flag.
   */
  @Override
  protected SourceAggregator visitSumSourceAggregateFunction(ISourceExpressionFunction visitedOperandFunction,
      boolean distinct)
  {
    return createSourceAggregatorWithColumn(visitedOperandFunction, new SumColumnSourceAggregator(), distinct);
  }

  /**
   * Combines the condition, message and value functions. Unlike the other value hooks, it takes a
   * boolean condition among its operands.
   */
  @Override
  protected ISourceExpressionFunction visitGuardedValueSourceExpression(
      BooleanSourceExpressionFunction visitedCondition, ISourceExpressionFunction visitedMessage,
      ISourceExpressionFunction visitedValue)
  {
    return new GuardedValueSourceExpressionFunction(visitedCondition, visitedMessage, visitedValue);
  }

  /**
   * Returns the top of the stack, which is the node of the hook that is running. Called outside a
   * visit, the list is empty and get(-1) throws IndexOutOfBoundsException.
   */
  private SourceExpression getCurrentExpression()
  {
    return expressionsStack.get(expressionsStack.size() - 1);
  }

  /**
   * Same rule as getCurrentExpression, for the aggregate stack.
   */
  private SourceAggregateFunction getCurrentAggregate()
  {
    return aggregateFunctionsStack.get(aggregateFunctionsStack.size() - 1);
  }

  /**
   * Settles on the operand functions and compare helper for a comparison. A UUID on either side is
   * first converted to bytes, and its type is treated as BYTES from then on, so UUID against UUID
   * or UUID against BYTES compares byte arrays. Both types unknown gives an Integer helper. If
   * only the left type is unknown, the right type's class is used, and if only the right type is
   * unknown, the left type's class is used. Differing known types go through the numeric cast, and
   * equal types use that type's class.
   */
  private ImplicitCastResult performImplicitCompareCast(CompareSourceExpression expression,
      ISourceExpressionFunction visitedLeftOperandFunction, ISourceExpressionFunction visitedRightOperandFunction)
  {
    ResultType.ResultClass leftType = context.getType(expression.getLeftExpression());
    ResultType.ResultClass rightType = context.getType(expression.getRightExpression());
    // Each UUID side is wrapped in a function that converts the value through
    // Converter.uuidToBytes. The operand type is changed as well, so the checks below see BYTES
    // and no numeric cast is tried between UUID and BYTES.
    if (ResultType.ResultClass.UUID.equals(leftType))
    {
      leftType = ResultType.ResultClass.BYTES;
      visitedLeftOperandFunction = new ComposeSourceExpressionFunction(visitedLeftOperandFunction,
          object -> Converter.uuidToBytes((UUID)object));
    }
    if (ResultType.ResultClass.UUID.equals(rightType))
    {
      rightType = ResultType.ResultClass.BYTES;
      visitedRightOperandFunction = new ComposeSourceExpressionFunction(visitedRightOperandFunction,
          object -> Converter.uuidToBytes((UUID)object));
    }

    // When the left type is unknown, neither operand is wrapped. The known right class picks the
    // helper, or Integer is used if both are unknown.
    if (leftType == null)
    {
      if (rightType == null)
      {
        return new ImplicitCastResult(visitedLeftOperandFunction, visitedRightOperandFunction,
            CompareHelpers.integer(), Integer.class);
      }

      return new ImplicitCastResult(visitedLeftOperandFunction, visitedRightOperandFunction,
          CompareHelpers.getCompareHelper(context.getSettings(), rightType.toClass()), rightType.toClass());
    }

    // When the right type is unknown, this check fails, and the left class is used as though both
    // sides matched.
    if (rightType != null && !leftType.equals(rightType))
    {
      return performImplicitNumericCast(leftType, rightType, visitedLeftOperandFunction, visitedRightOperandFunction);
    }
    return new ImplicitCastResult(visitedLeftOperandFunction, visitedRightOperandFunction,
        CompareHelpers.getCompareHelper(context.getSettings(), leftType.toClass()), leftType.toClass());
  }

  /**
   * The arithmetic version of the cast step. It follows the same null and equal-type rules as
   * performImplicitCompareCast but leaves UUID operands as they are. Arithmetic hooks use the
   * returned class and operand functions.
   */
  private ImplicitCastResult performImplicitNumericCast(BinarySourceExpression expression,
      ISourceExpressionFunction visitedLeftOperandFunction, ISourceExpressionFunction visitedRightOperandFunction)
  {
    ResultType.ResultClass leftType = context.getType(expression.getLeftExpression());
    ResultType.ResultClass rightType = context.getType(expression.getRightExpression());
    if (leftType == null)
    {
      if (rightType == null)
      {
        return new ImplicitCastResult(visitedLeftOperandFunction, visitedRightOperandFunction,
            CompareHelpers.integer(), Integer.class);
      }

      return new ImplicitCastResult(visitedLeftOperandFunction, visitedRightOperandFunction,
          CompareHelpers.getCompareHelper(context.getSettings(), rightType.toClass()), rightType.toClass());
    }

    if (rightType != null && !leftType.equals(rightType))
    {
      return performImplicitNumericCast(leftType, rightType, visitedLeftOperandFunction, visitedRightOperandFunction);
    }
    return new ImplicitCastResult(visitedLeftOperandFunction, visitedRightOperandFunction,
        CompareHelpers.getCompareHelper(context.getSettings(), leftType.toClass()), leftType.toClass());
  }

  /**
   * ImplicitNumericCastHelper picks the common class for two differing types. Only the losing side
   * is wrapped, with a cast function whose first argument is the target class and whose second is
   * the operand's own class. For example, if the helper returns the left class for left BigDecimal
   * and right Integer, the right operand gets getCastFunction(BigDecimal, Integer) and the
   * comparison uses a BigDecimal helper.
   */
  private ImplicitCastResult performImplicitNumericCast(ResultType.ResultClass leftType,
      ResultType.ResultClass rightType, ISourceExpressionFunction visitedLeftOperandFunction,
      ISourceExpressionFunction visitedRightOperandFunction)
  {
    Class<?> resultType = ImplicitNumericCastHelper.getResultType(leftType.toClass(), rightType.toClass());
    if (resultType == leftType.toClass())
    {
      return new ImplicitCastResult(visitedLeftOperandFunction,
          new ComposeSourceExpressionFunction(visitedRightOperandFunction,
              ImplicitNumericCastHelper.getCastFunction(leftType.toClass(), rightType.toClass())),
          CompareHelpers.getCompareHelper(context.getSettings(), leftType.toClass()), resultType);
    }
    // The helper must return one of the two operand classes. If it returns some third class,
    // checkState throws IllegalStateException and the build stops. Class objects are compared with
    // ==, which works because a loaded class has a single Class instance.
    Preconditions.checkState(resultType == rightType.toClass());
    // Here the right class won, so only the left operand is wrapped in a cast to it, and both are
    // compared as that class.
    return new ImplicitCastResult(
        new ComposeSourceExpressionFunction(visitedLeftOperandFunction,
            ImplicitNumericCastHelper.getCastFunction(rightType.toClass(), leftType.toClass())),
        visitedRightOperandFunction, CompareHelpers.getCompareHelper(context.getSettings(), resultType),
        resultType);
  }

  /**
   * The distinct and non-distinct wrappers take the same column function and column aggregator.
   * The flag decides only which wrapper is built.
   */
  private SourceAggregator createSourceAggregatorWithColumn(ISourceExpressionFunction column,
      IColumnSourceAggregator columnSourceAggregator, boolean distinct)
  {
    if (distinct)
    {
      return new DistinctSourceAggregatorWithColumn(column, columnSourceAggregator);
    }
    else
    {
      return new SourceAggregatorWithColumn(column, columnSourceAggregator);
    }
  }

  /**
   * An immutable bundle returned by the cast steps. It holds the operand functions, possibly
   * wrapped in conversions, the compare helper for the common class and that class. Comparison
   * hooks read the operands and helper, while arithmetic hooks read the operands and class.
   */
  private static final class ImplicitCastResult
  {
    /**
     * Either the left operand's original function or a compose wrapper that converts its value to
     * the common class or to bytes.
     */
    private final ISourceExpressionFunction leftFunction;
    private final ISourceExpressionFunction rightFunction;
    /**
     * Chosen from the context settings and the common class. It falls back to the integer helper
     * when neither operand type is known.
     */
    private final CompareHelper compareHelper;
    /**
     * The common class the operands were brought to. Arithmetic factories use it to choose the
     * operation's implementation.
     */
    private final Class<?> clazz;

    private ImplicitCastResult(ISourceExpressionFunction leftFunction,
        ISourceExpressionFunction rightFunction,
        CompareHelper compareHelper,
        Class<?> clazz)
    {
      this.leftFunction = leftFunction;
      this.rightFunction = rightFunction;
      this.compareHelper = compareHelper;
      this.clazz = clazz;
    }

    public ISourceExpressionFunction getLeftFunction()
    {
      return leftFunction;
    }

    public ISourceExpressionFunction getRightFunction()
    {
      return rightFunction;
    }

    public CompareHelper getCompareHelper()
    {
      return compareHelper;
    }

    /**
     * Returns Integer.class when neither operand type was known to the context.
     */
    public Class<?> getClazz()
    {
      return clazz;
    }
  }
}
