package com._1c.dmf.sourceframework.visitor;

import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.CreateTemporarySqlTableSource;
import com._1c.dmf.source.CreateTemporaryTableSource;
import com._1c.dmf.source.CustomSource;
import com._1c.dmf.source.CustomSourceId;
import com._1c.dmf.source.DistinctSource;
import com._1c.dmf.source.DualSource;
import com._1c.dmf.source.EmptySource;
import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.FixedDataSource;
import com._1c.dmf.source.GroupBySource;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.JoinedSources.JoinType;
import com._1c.dmf.source.LimitedSource;
import com._1c.dmf.source.NitriteExpression;
import com._1c.dmf.source.NitriteSource;
import com._1c.dmf.source.NoSqlFixedSource;
import com._1c.dmf.source.NoSqlOrderOptions;
import com._1c.dmf.source.NoSqlSourcePrecursor;
import com._1c.dmf.source.NoSqlStoreId;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.OrderedSource.Order;
import com._1c.dmf.source.OrderedSource.OrderBy;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.RowNumeratorSource;
import com._1c.dmf.source.SimpleGroupBySource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SourceWithOffset;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.SqlSource.ParamInfo;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.TableSource;
import com._1c.dmf.source.TemporaryTableSource;
import com._1c.dmf.source.UnionSource;
import com._1c.dmf.source.XodusExpression;
import com._1c.dmf.source.XodusSource;
import com._1c.dmf.source.aggregate.AvgSourceAggregateFunction;
import com._1c.dmf.source.aggregate.CountRowsSourceAggregateFunction;
import com._1c.dmf.source.aggregate.CountSourceAggregateFunction;
import com._1c.dmf.source.aggregate.MaxSourceAggregateFunction;
import com._1c.dmf.source.aggregate.MinSourceAggregateFunction;
import com._1c.dmf.source.aggregate.SumSourceAggregateFunction;
import com._1c.dmf.source.expression.AggregateFunctionExpression;
import com._1c.dmf.source.expression.AndSourceExpression;
import com._1c.dmf.source.expression.AssertSourceExpression;
import com._1c.dmf.source.expression.AtTimeZoneSourceExpression;
import com._1c.dmf.source.expression.BinaryBooleanSourceExpression;
import com._1c.dmf.source.expression.BinarySourceExpression;
import com._1c.dmf.source.expression.BooleanConstSourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.CaseSourceExpression;
import com._1c.dmf.source.expression.CaseSourceExpression.When;
import com._1c.dmf.source.expression.CastArraySourceExpression;
import com._1c.dmf.source.expression.CastNumericSourceExpression;
import com._1c.dmf.source.expression.CastSourceExpression;
import com._1c.dmf.source.expression.CastToBoolSourceExpression;
import com._1c.dmf.source.expression.CastToDateSourceExpression;
import com._1c.dmf.source.expression.CastToDateTimeSourceExpression;
import com._1c.dmf.source.expression.CastToTimeSourceExpression;
import com._1c.dmf.source.expression.CoalesceSourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.ComposeSourceExpression;
import com._1c.dmf.source.expression.ConcatSourceExpression;
import com._1c.dmf.source.expression.ConstSourceExpression;
import com._1c.dmf.source.expression.CreateUUIDSourceExpression;
import com._1c.dmf.source.expression.DateAddSourceExpression;
import com._1c.dmf.source.expression.DateDiffSourceExpression;
import com._1c.dmf.source.expression.DateSourceExpression;
import com._1c.dmf.source.expression.DateTimePartSourceExpression;
import com._1c.dmf.source.expression.DateTimeSourceExpression;
import com._1c.dmf.source.expression.DbEngDateTimeConvertSourceExpression;
import com._1c.dmf.source.expression.DbEngDateTimeConvertSourceExpression.ConversionType;
import com._1c.dmf.source.expression.DivideSourceExpression;
import com._1c.dmf.source.expression.EqSourceExpression;
import com._1c.dmf.source.expression.ExistsSourceExpression;
import com._1c.dmf.source.expression.FloorSourceExpression;
import com._1c.dmf.source.expression.FunctionSourceExpression;
import com._1c.dmf.source.expression.GtSourceExpression;
import com._1c.dmf.source.expression.GteSourceExpression;
import com._1c.dmf.source.expression.GuardedValueSourceExpression;
import com._1c.dmf.source.expression.InSourceExpression;
import com._1c.dmf.source.expression.InSubSourceSourceExpression;
import com._1c.dmf.source.expression.IsNullSourceExpression;
import com._1c.dmf.source.expression.LeftPadSourceExpression;
import com._1c.dmf.source.expression.LengthSourceExpression;
import com._1c.dmf.source.expression.LikeSourceExpression;
import com._1c.dmf.source.expression.LtSourceExpression;
import com._1c.dmf.source.expression.LteSourceExpression;
import com._1c.dmf.source.expression.MaxSourceExpression;
import com._1c.dmf.source.expression.MinSourceExpression;
import com._1c.dmf.source.expression.ModuloSourceExpression;
import com._1c.dmf.source.expression.MultiplySourceExpression;
import com._1c.dmf.source.expression.NeqSourceExpression;
import com._1c.dmf.source.expression.NoSqlColumnPrecursorSourceExpression;
import com._1c.dmf.source.expression.NotExistsSourceExpression;
import com._1c.dmf.source.expression.NotNullSourceExpression;
import com._1c.dmf.source.expression.NotSourceExpression;
import com._1c.dmf.source.expression.NullSourceExpression;
import com._1c.dmf.source.expression.OrSourceExpression;
import com._1c.dmf.source.expression.PlusSourceExpression;
import com._1c.dmf.source.expression.RightPadSourceExpression;
import com._1c.dmf.source.expression.RightTrimSourceExpression;
import com._1c.dmf.source.expression.RoundSourceExpression;
import com._1c.dmf.source.expression.ScalarSourceExpression;
import com._1c.dmf.source.expression.SearchedCaseSourceExpression;
import com._1c.dmf.source.expression.SearchedCaseSourceExpression.SearchWhen;
import com._1c.dmf.source.expression.SubstringSourceExpression;
import com._1c.dmf.source.expression.SubtractSourceExpression;
import com._1c.dmf.source.expression.ToLowerSourceExpression;
import com._1c.dmf.source.expression.TruncateSourceExpression;
import com._1c.dmf.source.expression.UnaryNegativeSourceExpression;
import com._1c.dmf.source.expression.UnaryPositiveSourceExpression;
import com._1c.dmf.source.expression.UnarySourceExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.SelectOperator;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import java8.util.function.Function;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.threeten.bp.temporal.ChronoField;

/**
 * <p>
 * Visitor for sources and source expressions.
 * </p>
 * 
 * @param <E>
 *            type of expressions
 * @param <BE>
 *            type of boolean expressions
 * @param <AF>
 *            type of aggregate functions
 * @param <S>
 *            type of sources
 */
public abstract class AbstractSourceVisitor<E, BE extends E, AF, S>
{

	/**
	 * A parameter of an SQL source after visiting: its SQL name together with the visited
	 * expression that supplies its value.
	 */
	protected static class VisitedParamInfo<E>
	{
		
		private final SqlIdentifier sqlParamName;
		private final E fromExternal;
		
		/**
		 * Constructor.
		 * 
		 * @param sqlParamName
		 * @param fromExternal
		 */
		public VisitedParamInfo(SqlIdentifier sqlParamName, E fromExternal)
		{
			this.sqlParamName = sqlParamName;
			this.fromExternal = fromExternal;
		}
		
		public SqlIdentifier getSqlParamName()
		{
			return sqlParamName;
		}
		
		public E getFromExternal()
		{
			return fromExternal;
		}
		
	}
	
	/**
	 * Column names paired by position with visited column expressions; both lists are expected to
	 * have the same length.
	 */
	protected static class VisitedOrderedColumns<E>
	{
		
		private final ImmutableList<SourceIdentifier> columnNames;
		private final List<E> visitedColumnExpressions;
		
		/**
		 * Constructor.
		 * 
		 * @param columnNames
		 * @param visitedColumnExpressions
		 */
		public VisitedOrderedColumns(ImmutableList<SourceIdentifier> columnNames,
				List<E> visitedColumnExpressions)
		{
			this.columnNames = columnNames;
			this.visitedColumnExpressions = visitedColumnExpressions;
		}
		
		public ImmutableList<SourceIdentifier> getColumnNames()
		{
			return columnNames;
		}
		
		public List<E> getVisitedColumnExpressions()
		{
			return visitedColumnExpressions;
		}
		
	}
	
	/**
	 * A visited ordering column together with its direction.
	 */
	protected static class VisitedOrderBy<E>
	{
		
		private final E visitedColumn;
		private final Order order;
		
		/**
		 * Constructor.
		 * 
		 * @param visitedColumn
		 * @param order
		 */
		public VisitedOrderBy(E visitedColumn, Order order)
		{
			this.visitedColumn = visitedColumn;
			this.order = order;
		}
		
		public E getVisitedColumn()
		{
			return visitedColumn;
		}
		
		public Order getOrder()
		{
			return order;
		}
		
	}
	
	/**
	 * A visited value/result pair of a searched CASE branch.
	 */
	protected static class VisitedSearchWhen<E>
	{
		
		private final E visitedValue;
		private final E visitedResult;
		
		/**
		 * Constructor.
		 * 
		 * @param visitedValue
		 *            Visited value
		 * @param visitedResult
		 *            Visited result
		 */
		public VisitedSearchWhen(E visitedValue, E visitedResult)
		{
			this.visitedValue = visitedValue;
			this.visitedResult = visitedResult;
		}
		
		public E getVisitedValue()
		{
			return visitedValue;
		}
		
		public E getVisitedResult()
		{
			return visitedResult;
		}
		
	}
	
	/**
	 * A visited condition/result pair of a CASE branch; the condition is a boolean expression
	 * (BE).
	 */
	protected static class VisitedWhen<E, BE extends E>
	{
		
		private final BE visitedCondition;
		private final E visitedResult;
		
		/**
		 * Constructor.
		 * 
		 * @param visitedCondition
		 * @param visitedResult
		 */
		public VisitedWhen(BE visitedCondition, E visitedResult)
		{
			this.visitedCondition = visitedCondition;
			this.visitedResult = visitedResult;
		}
		
		public BE getVisitedCondition()
		{
			return visitedCondition;
		}
		
		public E getVisitedResult()
		{
			return visitedResult;
		}
		
	}
	

	/**
	 * <p>
	 * Visits {@code expression}.
	 * </p>
	 */
	public E visit(SourceExpression expression)
	{
		// Only this overload and visit(Source) reject null up front; the other public overloads
		// receive their input from these two or from the caller.
		Preconditions.checkNotNull(expression, "expression must not be null");
		// The first matching branch wins, so boolean expressions always go to the BE overload
		// before any other check; a type that also matched a later branch would never reach it.
		if (expression instanceof BooleanSourceExpression)
		{
			return this.visit((BooleanSourceExpression)expression);
		}
		else if (expression instanceof BinarySourceExpression)
		{
			return this.visit((BinarySourceExpression)expression);
		}
		else if (expression instanceof UnarySourceExpression)
		{
			return this.visit((UnarySourceExpression)expression);
		}
		else if (expression instanceof FunctionSourceExpression)
		{
			FunctionSourceExpression functionSourceExpression = (FunctionSourceExpression)expression;
			// Arguments are visited in list order and collected into a new list, so the i-th
			// visited argument matches the i-th argument the function receives in its Object[].
			return this.visitFunctionSourceExpression(StreamSupport.stream(functionSourceExpression.getArgs())
					.<E> map(item -> this.visit(item))
					.collect(Collectors.<E> toList()), functionSourceExpression.getFunction(),
					functionSourceExpression.getResultClass());
		}
		else if (expression instanceof ComposeSourceExpression)
		{
			ComposeSourceExpression composeSourceExpression = (ComposeSourceExpression)expression;
			return this.visitComposeSourceExpression(this.visit(composeSourceExpression.getOperand()),
					composeSourceExpression.getFunction(), composeSourceExpression.getResultClass());
		}
		else if (expression instanceof CastSourceExpression)
		{
			CastSourceExpression castSourceExpression = (CastSourceExpression)expression;
			return this.visitCastSourceExpression(this.visit(castSourceExpression.getOperand()),
					castSourceExpression.getClassToCast());
		}
		else if (expression instanceof CastArraySourceExpression)
		{
			CastArraySourceExpression castArraySourceExpression = (CastArraySourceExpression)expression;
			return this.visitCastArraySourceExpression(this.visit(castArraySourceExpression.getOperand()),
					castArraySourceExpression.getLength(), castArraySourceExpression.isVarying(),
					castArraySourceExpression.getSqlType());
		}
		else if (expression instanceof CastNumericSourceExpression)
		{
			CastNumericSourceExpression castNumericSourceExpression = (CastNumericSourceExpression)expression;
			return this.visitCastNumericSourceExpression(this.visit(castNumericSourceExpression.getOperand()),
					castNumericSourceExpression.getPrecision(), castNumericSourceExpression.getScale(),
					castNumericSourceExpression.getSqlType());
		}
		else if (expression instanceof CaseSourceExpression)
		{
			CaseSourceExpression caseSourceExpression = (CaseSourceExpression)expression;
			// Each when keeps its position, so a first-match CASE evaluation in the subclass sees
			// the conditions in their original order.
			return this.visitCaseSourceExpression(StreamSupport.stream(caseSourceExpression.getWhens())
					.<VisitedWhen<E, BE>> map(item ->
					{
						When when = item;
						return new VisitedWhen<E, BE>(this.visit(when.getCondition()), this.visit(when.getResult()));
					})
					.collect(Collectors.<VisitedWhen<E, BE>> toList()), caseSourceExpression.getElseExpression() == null
							? null
							: this.visit(caseSourceExpression.getElseExpression()));
		}
		else if (expression instanceof SearchedCaseSourceExpression)
		{
			SearchedCaseSourceExpression searchedCaseSourceExpression = (SearchedCaseSourceExpression)expression;
			// The operand is visited before any when, and each when's value before its result.
			return this.visitSearchedCaseSourceExpression(this.visit(searchedCaseSourceExpression.getOperand()),
					StreamSupport.stream(searchedCaseSourceExpression.getWhens())
							.<VisitedSearchWhen<E>> map(item ->
							{
								SearchWhen when = item;
								return new VisitedSearchWhen<E>(this.visit(when.getValue()),
										this.visit(when.getResult()));
							})
							.collect(Collectors.<VisitedSearchWhen<E>> toList()),
					searchedCaseSourceExpression.getElseExpression() == null
							? null
							: this.visit(searchedCaseSourceExpression.getElseExpression()));
		}
		else if (expression instanceof ColumnSourceExpression)
		{
			ColumnSourceExpression columnSourceExpression = (ColumnSourceExpression)expression;
			return this.visitAliasedColumnSourceExpression(columnSourceExpression.getSourceAlias(),
					columnSourceExpression.getColumnName());
		}
		else if (expression instanceof NoSqlColumnPrecursorSourceExpression)
		{
			NoSqlColumnPrecursorSourceExpression noSqlColumnPrecursorSourceExpression =
					(NoSqlColumnPrecursorSourceExpression)expression;
			// The precursor alias and column descriptor are passed as they are, with nothing
			// visited.
			return this.visitNoSqlColumnPrecursorSourceExpression(
					noSqlColumnPrecursorSourceExpression.getSourcePrecursorAlias(),
					noSqlColumnPrecursorSourceExpression.getColumnNameAndClass());
		}
		else if (expression instanceof AggregateFunctionExpression)
		{
			AggregateFunctionExpression aggregateFunctionExpression = (AggregateFunctionExpression)expression;
			// The aggregate is turned into AF first, then wrapped back into an E by the subclass.
			return this
					.visitAggregateFunctionExpression(this.visit(aggregateFunctionExpression.getAggregateFunction()));
		}
		else if (expression instanceof ConstSourceExpression)
		{
			ConstSourceExpression constSourceExpression = (ConstSourceExpression)expression;
			return this.visitConstSourceExpression(constSourceExpression.getValue());
		}
		else if (expression instanceof NullSourceExpression)
		{
			return this.visitNullSourceExpression();
		}
		else if (expression instanceof RoundSourceExpression)
		{
			RoundSourceExpression roundSourceExpression = (RoundSourceExpression)expression;
			return this.visitRoundSourceExpression(this.visit(roundSourceExpression.getOperand()),
					roundSourceExpression.getPrecision());
		}
		else if (expression instanceof FloorSourceExpression)
		{
			FloorSourceExpression floorSourceExpression = (FloorSourceExpression)expression;
			return this.visitFloorSourceExpression(this.visit(floorSourceExpression.getOperand()));
		}
		else if (expression instanceof TruncateSourceExpression)
		{
			TruncateSourceExpression truncateSourceExpression = (TruncateSourceExpression)expression;
			// Both the operand and the length are expressions here, unlike round, whose precision
			// is a plain int.
			return this.visitTruncateSourceExpression(
					this.visit(truncateSourceExpression.getOperand()),
					this.visit(truncateSourceExpression.getLength()));
		}
		else if (expression instanceof ScalarSourceExpression)
		{
			ScalarSourceExpression scalarSourceExpression = (ScalarSourceExpression)expression;
			return this.visitScalarSourceExpression(this.visit(scalarSourceExpression.getSource()));
		}
		else if (expression instanceof CoalesceSourceExpression)
		{
			CoalesceSourceExpression coalesceSourceExpression = (CoalesceSourceExpression)expression;
			return this.visitCoalesceSourceExpression(this.visit(coalesceSourceExpression.getExpression()),
					this.visit(coalesceSourceExpression.getIfNullExpression()));
		}
		else if (expression instanceof DateTimePartSourceExpression)
		{
			DateTimePartSourceExpression dateTimePartSourceExpression = (DateTimePartSourceExpression)expression;
			return this.visitDateTimePartSourceExpression(this.visit(dateTimePartSourceExpression.getOperand()),
					dateTimePartSourceExpression.getPart());
		}
		else if (expression instanceof DateDiffSourceExpression)
		{
			DateDiffSourceExpression dateDiffSourceExpression = (DateDiffSourceExpression)expression;
			// The part is passed as is; the start date is visited before the end date.
			return this.visitDateDiffSourceExpression(dateDiffSourceExpression.getPart(),
					this.visit(dateDiffSourceExpression.getStartDate()), this.visit(dateDiffSourceExpression.getEndDate()));
		}
		else if (expression instanceof DateAddSourceExpression)
		{
			DateAddSourceExpression dateAddSourceExpression = (DateAddSourceExpression)expression;
			// The number is visited before the date.
			return this.visitDateAddSourceExpression(dateAddSourceExpression.getPart(),
					this.visit(dateAddSourceExpression.getNumber()), this.visit(dateAddSourceExpression.getDate()));
		}
		else if (expression instanceof AtTimeZoneSourceExpression)
		{
			AtTimeZoneSourceExpression atTimeZoneSourceExpression = (AtTimeZoneSourceExpression)expression;
			return this.visitAtTimeZoneSourceExpression(this.visit(atTimeZoneSourceExpression.getDateTime()),
					this.visit(atTimeZoneSourceExpression.getTimeZone()));
		}
		else if (expression instanceof DbEngDateTimeConvertSourceExpression)
		{
			DbEngDateTimeConvertSourceExpression dbEngDateTimeConvertSourceExpression =
					(DbEngDateTimeConvertSourceExpression)expression;
			return this.visitDbEngDateTimeConvertSourceExpression(
					this.visit(dbEngDateTimeConvertSourceExpression.getOperand()),
					dbEngDateTimeConvertSourceExpression.getConversionType(),
					dbEngDateTimeConvertSourceExpression.getScale());
		}
		else if (expression instanceof SubstringSourceExpression)
		{
			SubstringSourceExpression substringSourceExpression = (SubstringSourceExpression)expression;
			return this.visitSubstringSourceExpression(this.visit(substringSourceExpression.getBaseExpression()),
					this.visit(substringSourceExpression.getStartPosition()),
					this.visit(substringSourceExpression.getLength()));
		}
		else if (expression instanceof LeftPadSourceExpression)
		{
			LeftPadSourceExpression leftPadSourceExpression = (LeftPadSourceExpression)expression;
			return this.visitLeftPadSourceExpression(this.visit(leftPadSourceExpression.getSource()),
					leftPadSourceExpression.getLength(), leftPadSourceExpression.getPadChar());
		}
		else if (expression instanceof RightPadSourceExpression)
		{
			RightPadSourceExpression rightPadSourceExpression = (RightPadSourceExpression)expression;
			return this.visitRightPadSourceExpression(this.visit(rightPadSourceExpression.getSource()),
					rightPadSourceExpression.getLength(), rightPadSourceExpression.getPadChar());
		}
		else if (expression instanceof DateTimeSourceExpression)
		{
			DateTimeSourceExpression dateTimeSourceExpression = (DateTimeSourceExpression)expression;
			// All seven components are always visited, in order from year to nanos, even where a
			// subclass ignores some of them.
			return this.visitDateTimeSourceExpression(
					this.visit(dateTimeSourceExpression.getYearExpression()),
					this.visit(dateTimeSourceExpression.getMonthExpression()),
					this.visit(dateTimeSourceExpression.getDayExpression()),
					this.visit(dateTimeSourceExpression.getHoursExpression()),
					this.visit(dateTimeSourceExpression.getMinutesExpression()),
					this.visit(dateTimeSourceExpression.getSecondsExpression()),
					this.visit(dateTimeSourceExpression.getNanosExpression()));
		}
		else if (expression instanceof CreateUUIDSourceExpression)
		{
			return this.visitCreateUUIDSourceExpression();
		}
		else if (expression instanceof GuardedValueSourceExpression)
		{
			// Condition, message and value are visited one after another in this order, so a
			// subclass with side effects in its visit methods sees them in this sequence.
			GuardedValueSourceExpression guardedValueSourceExpression = (GuardedValueSourceExpression)expression;
			BE visitedCondition = this.visit(guardedValueSourceExpression.getCondition());
			E visitedMessage = this.visit(guardedValueSourceExpression.getMessage());
			E visitedValue = this.visit(guardedValueSourceExpression.getValue());
			return this.visitGuardedValueSourceExpression(visitedCondition, visitedMessage, visitedValue);
		}
		else
		{
			// Any expression type without a branch above ends here, including new subtypes added
			// to the model later without a matching branch.
			throw new SourceException(String.format("%s is not supported by %s", expression.getClass(), this.getClass()));
		}
	}

	/**
	 * Dispatches boolean expressions to the visit methods that return BE; the first matching
	 * branch wins.
	 */
	public BE visit(BooleanSourceExpression expression)
	{
		if (expression instanceof AssertSourceExpression)
		{
			AssertSourceExpression assertSourceExpression = (AssertSourceExpression)expression;
			// The asserted expression must itself be boolean, since it resolves to the BE
			// overload; the message is an ordinary expression.
			return this.visitAssertSourceExpression(this.visit(assertSourceExpression.getExpression()),
					this.visit(assertSourceExpression.getMessage()));
		}
		else if (expression instanceof BinaryBooleanSourceExpression)
		{
			// And/Or are split out before the comparison branches because they combine BE values,
			// while comparisons take plain E operands.
			return this.visit((BinaryBooleanSourceExpression)expression);
		}
		else if (expression instanceof BooleanConstSourceExpression)
		{
			BooleanConstSourceExpression booleanConstSourceExpression = (BooleanConstSourceExpression)expression;
			return this.visitBooleanConstSourceExpression(booleanConstSourceExpression.getValue());
		}
		else if (expression instanceof CastToBoolSourceExpression)
		{
			CastToBoolSourceExpression castToBoolSourceExpression = (CastToBoolSourceExpression)expression;
			return this.visitCastToBoolSourceExpression(this.visit(castToBoolSourceExpression.getOperand()));
		}
		else if (expression instanceof EqSourceExpression)
		{
			EqSourceExpression eqSourceExpression = (EqSourceExpression)expression;
			return this.visitEqSourceExpression(this.visit(eqSourceExpression.getLeftExpression()),
					this.visit(eqSourceExpression.getRightExpression()));
		}
		else if (expression instanceof NeqSourceExpression)
		{
			NeqSourceExpression neqSourceExpression = (NeqSourceExpression)expression;
			return this.visitNeqSourceExpression(this.visit(neqSourceExpression.getLeftExpression()),
					this.visit(neqSourceExpression.getRightExpression()));
		}
		else if (expression instanceof GtSourceExpression)
		{
			GtSourceExpression sourceExpr = (GtSourceExpression)expression;
			return this.visitGtSourceExpression(this.visit(sourceExpr.getLeftExpression()), this.visit(sourceExpr.getRightExpression()));
		}
		else if (expression instanceof GteSourceExpression)
		{
			GteSourceExpression sourceExpr = (GteSourceExpression)expression;
			return this.visitGteSourceExpression(this.visit(sourceExpr.getLeftExpression()), this.visit(sourceExpr.getRightExpression()));
		}
		else if (expression instanceof LtSourceExpression)
		{
			LtSourceExpression sourceExpr = (LtSourceExpression)expression;
			return this.visitLtSourceExpression(this.visit(sourceExpr.getLeftExpression()), this.visit(sourceExpr.getRightExpression()));
		}
		else if (expression instanceof LteSourceExpression)
		{
			LteSourceExpression sourceExpr = (LteSourceExpression)expression;
			return this.visitLteSourceExpression(this.visit(sourceExpr.getLeftExpression()), this.visit(sourceExpr.getRightExpression()));
		}
		else if (expression instanceof NotSourceExpression)
		{
			NotSourceExpression notSourceExpression = (NotSourceExpression)expression;
			return this.visitNotSourceExpression(this.visit(notSourceExpression.getOperand()));
		}
		else if (expression instanceof IsNullSourceExpression)
		{
			IsNullSourceExpression isNullSourceExpression = (IsNullSourceExpression)expression;
			return this.visitIsNullSourceExpression(this.visit(isNullSourceExpression.getOperand()));
		}
		else if (expression instanceof NotNullSourceExpression)
		{
			NotNullSourceExpression notNullSourceExpression = (NotNullSourceExpression)expression;
			return this.visitNotNullSourceExpression(this.visit(notNullSourceExpression.getOperand()));
		}
		else if (expression instanceof InSourceExpression)
		{
			InSourceExpression inSourceExpression = (InSourceExpression)expression;
			// Candidate values keep their order; an empty list is passed on as an empty list, and
			// the subclass decides what that means.
			return this.visitInSourceExpression(this.visit(inSourceExpression.getOperand()),
					StreamSupport.stream(inSourceExpression.getExpressions())
							.<E> map(item -> this.visit(item))
							.collect(Collectors.<E> toList()));
		}
		else if (expression instanceof InSubSourceSourceExpression)
		{
			InSubSourceSourceExpression inSubSourceSourceExpression = (InSubSourceSourceExpression)expression;
			// The operand is visited before the sub-source.
			return this.visitInSubSourceExpression(this.visit(inSubSourceSourceExpression.getOperand()),
					this.visit(inSubSourceSourceExpression.getSubSource()));
		}
		else if (expression instanceof ExistsSourceExpression)
		{
			ExistsSourceExpression existsSourceExpression = (ExistsSourceExpression)expression;
			return this.visitExistsSourceExpression(this.visit(existsSourceExpression.getSubSource()));
		}
		else if (expression instanceof NotExistsSourceExpression)
		{
			NotExistsSourceExpression notExistsSourceExpression = (NotExistsSourceExpression)expression;
			return this.visitNotExistsSourceExpression(this.visit(notExistsSourceExpression.getSubSource()));
		}
		else if (expression instanceof LikeSourceExpression)
		{
			LikeSourceExpression likeSourceExpression = (LikeSourceExpression)expression;
			return this.visitLikeSourceExpression(this.visit(likeSourceExpression.getOperand()),
					this.visit(likeSourceExpression.getPattern()),
					likeSourceExpression.getEscapeCharacter() == null
							? null
							: this.visit(likeSourceExpression.getEscapeCharacter()));
		}
		else
		{
			throw new SourceException(String.format("%s is not supported by %s", expression.getClass(), this.getClass()));
		}
	}

	/**
	 * Turns an aggregate function into AF; its column is visited as an ordinary expression first.
	 */
	public AF visit(SourceAggregateFunction aggregateFunction)
	{
		if (aggregateFunction instanceof AvgSourceAggregateFunction)
		{
			AvgSourceAggregateFunction avgSourceAggregateFunction = (AvgSourceAggregateFunction)aggregateFunction;
			return this.visitAvgSourceAggregateFunction(this.visit(avgSourceAggregateFunction.getColumn()),
					avgSourceAggregateFunction.isDistinct());
		}
		else if (aggregateFunction instanceof CountSourceAggregateFunction)
		{
			CountSourceAggregateFunction countSourceAggregateFunction = (CountSourceAggregateFunction)aggregateFunction;
			return this.visitCountSourceAggregateFunction(this.visit(countSourceAggregateFunction.getColumn()),
					countSourceAggregateFunction.isDistinct());
		}
		else if (aggregateFunction instanceof CountRowsSourceAggregateFunction)
		{
			// Counting rows has no column, so nothing is visited.
			return this.visitCountRowsSourceAggregateFunction();
		}
		else if (aggregateFunction instanceof MinSourceAggregateFunction)
		{
			MinSourceAggregateFunction minSourceAggregateFunction = (MinSourceAggregateFunction)aggregateFunction;
			return this.visitMinSourceAggregateFunction(this.visit(minSourceAggregateFunction.getColumn()));
		}
		else if (aggregateFunction instanceof MaxSourceAggregateFunction)
		{
			MaxSourceAggregateFunction maxSourceAggregateFunction = (MaxSourceAggregateFunction)aggregateFunction;
			return this.visitMaxSourceAggregateFunction(this.visit(maxSourceAggregateFunction.getColumn()));
		}
		else if (aggregateFunction instanceof SumSourceAggregateFunction)
		{
			SumSourceAggregateFunction sumSourceAggregateFunction = (SumSourceAggregateFunction)aggregateFunction;
			return this.visitSumSourceAggregateFunction(this.visit(sumSourceAggregateFunction.getColumn()),
					sumSourceAggregateFunction.isDistinct());
		}
		else
		{
			// Any aggregate type without a branch above ends here.
			throw new SourceException(String.format("%s is not supported by %s", aggregateFunction.getClass(),
					this.getClass()));
		}
	}

	/**
	 * Dispatches sources; the first matching branch wins, so a type that extends two listed types
	 * is handled by the earlier branch.
	 */
	public S visit(Source source)
	{
		Preconditions.checkNotNull(source, "source must not be null");
		if (source instanceof CreateTemporarySqlTableSource)
		{
			CreateTemporarySqlTableSource createTemporarySqlTableSource = (CreateTemporarySqlTableSource)source;
			// The select operator and id are passed as they are; this branch visits no child
			// source.
			return this.visitCreateTemporarySqlTableSource(
					createTemporarySqlTableSource.getSelectOperator(),
					createTemporarySqlTableSource.getSqlSourceId());
		}
		else if (source instanceof CreateTemporaryTableSource)
		{
			CreateTemporaryTableSource createTemporaryTableSource = (CreateTemporaryTableSource)source;
			// The data source is visited first; the id and column definitions may be null and are
			// passed through unchanged.
			return this.visitCreateTemporaryTableSource(this.visit(createTemporaryTableSource.getData()),
					createTemporaryTableSource.getTableName(),
					createTemporaryTableSource.getSqlSourceId(),
					createTemporaryTableSource.getSqlColumns());
		}
		else if (source instanceof CustomSource)
		{
			CustomSource customSource = (CustomSource)source;
			// External expressions are visited in order; the optional filter keeps its column
			// names and pairs them by position with the visited filter expressions.
			return this.visitCustomSource(customSource.getAlias(), customSource.getCustomSourceId(),
					customSource.getColumns(), StreamSupport.stream(customSource.getExternalExpressions())
							.<E> map(item -> this.visit(item))
							.collect(Collectors.<E> toList()),
					customSource.getCustomFilterExpression() == null ? null : new VisitedOrderedColumns<E>(
							customSource.getCustomFilterExpression().getColumnNames(),
							StreamSupport.stream(customSource.getCustomFilterExpression().getColumnExpressions())
									.<E> map(item -> this.visit(item))
									.collect(Collectors.<E> toList())),
					customSource.getCustomData());
		}
		else if (source instanceof DistinctSource)
		{
			DistinctSource distinctSource = (DistinctSource)source;
			return this.visitDistinctSource(this.visit(distinctSource.getSource()));
		}
		else if (source instanceof DualSource)
		{
			return this.visitDualSource();
		}
		else if (source instanceof EmptySource)
		{
			EmptySource emptySource = (EmptySource)source;
			// The column expressions are visited even though the source yields no rows, so the
			// subclass still learns the result shape.
			return this.visitEmptySource(StreamSupport.stream(emptySource.getColumns())
					.<E> map(item -> this.visit((SourceExpression)item))
					.collect(Collectors.<E> toList()));
		}
		else if (source instanceof FilteredSource)
		{
			FilteredSource filteredSource = (FilteredSource)source;
			return this.visitFilteredSource(this.visit(filteredSource.getSource()),
					this.visit(filteredSource.getFilter()));
		}
		else if (source instanceof LimitedSource)
		{
			LimitedSource limitedSource = (LimitedSource)source;
			return this.visitLimitedSource(this.visit(limitedSource.getSource()), limitedSource.getLimit());
		}
		else if (source instanceof NitriteSource)
		{
			NitriteSource nitriteSource = (NitriteSource)source;
			// The filter and order stay in their store-specific form and are not visited; both may
			// be null.
			return this.visitNitriteSource(nitriteSource.getAlias(), nitriteSource.getNoSqlStoreId(),
					nitriteSource.getColumns(), nitriteSource.getFilter(), nitriteSource.getOrder());
		}
		else if (source instanceof NoSqlFixedSource)
		{
			NoSqlFixedSource fixedSource = (NoSqlFixedSource)source;
			// The documents are passed as they are.
			return this.visitNoSqlFixedSource(fixedSource.getDocuments());
		}
		else if (source instanceof NoSqlSourcePrecursor)
		{
			NoSqlSourcePrecursor noSqlSourcePrecursor = (NoSqlSourcePrecursor)source;
			// The precursor alias is kept and only the wrapped source is visited.
			return this.visitNoSqlSourcePrecursor(noSqlSourcePrecursor.getAlias(),
					this.visit(noSqlSourcePrecursor.getSource()));
		}
		else if (source instanceof OrderedSource)
		{
			OrderedSource orderedSource = (OrderedSource)source;
			// The child source is visited before the order items, and the items keep their
			// priority order.
			return this.visitOrderedSource(this.visit(orderedSource.getSource()),
					StreamSupport.stream(orderedSource.getOrder())
							.<VisitedOrderBy<E>> map(item ->
							{
								OrderBy orderBy = item;
								return new VisitedOrderBy<E>(this.visit(orderBy.getColumn()), orderBy.getOrder());
							})
							.collect(Collectors.<VisitedOrderBy<E>> toList()));
		}
		else if (source instanceof FixedDataSource)
		{
			FixedDataSource fixedDataSource = (FixedDataSource)source;
			// Fixed rows are passed through unvisited; each Object[] is a row in the order of the
			// column list.
			return this.visitFixedDataSource(fixedDataSource.getAlias(), fixedDataSource.getColumns(),
					fixedDataSource.getData());
		}
		else if (source instanceof JoinedSources)
		{
			JoinedSources joinedSources = (JoinedSources)source;
			// The left source, the right source and the condition are visited in that order.
			return this.visitJoinedSources(joinedSources.getType(), this.visit(joinedSources.getLeft()),
					this.visit(joinedSources.getRight()), this.visit(joinedSources.getCondition()));
		}
		else if (source instanceof ProjectionSource)
		{
			ProjectionSource projectionSource = (ProjectionSource)source;
			// The projected column names and the visited expressions are paired by position.
			return this.visitProjectionSource(projectionSource.getAlias(), this.visit(projectionSource.getSource()),
					new VisitedOrderedColumns<E>(projectionSource.getColumns().getColumnNames(),
							StreamSupport.stream(projectionSource.getColumns().getColumnExpressions())
									.<E> map(item -> this.visit(item))
									.collect(Collectors.<E> toList())));
		}
		else if (source instanceof RowNumeratorSource)
		{
			RowNumeratorSource rowNumeratorSource = (RowNumeratorSource)source;
			// The window expressions keep their order, and the start number is visited after them.
			return this.visitRowNumeratorSource(rowNumeratorSource.getAlias(),
					this.visit(rowNumeratorSource.getSource()),
					StreamSupport.stream(rowNumeratorSource.getWindow())
							.<E> map(item -> this.visit(item))
							.collect(Collectors.<E> toList()),
					this.visit(rowNumeratorSource.getStartNumber()));
		}
		else if (source instanceof SourceWithOffset)
		{
			SourceWithOffset sourceWithOffset = (SourceWithOffset)source;
			// The offset is a plain int and is passed as is.
			return this.visitSourceWithOffset(this.visit(sourceWithOffset.getSource()), sourceWithOffset.getOffset());
		}
		else if (source instanceof SqlSource)
		{
			SqlSource sqlSource = (SqlSource)source;
			// Each parameter keeps its SQL name and only its external value expression is visited;
			// parameter order is preserved.
			return this.visitSqlSource(sqlSource.getAlias(), sqlSource.getSqlQuery(), sqlSource.getColumnClasses(),
					StreamSupport.stream(sqlSource.getParams())
							.<VisitedParamInfo<E>> map(item ->
							{
								ParamInfo paramInfo = item;
								return new VisitedParamInfo<E>(paramInfo.getSqlParamName(),
										this.visit(paramInfo.getFromExternal()));
							})
							.collect(Collectors.<VisitedParamInfo<E>> toList()),
					sqlSource.getSqlSourceId());
		}
		else if (source instanceof TableSource)
		{
			TableSource tableSource = (TableSource)source;
			// Table and column names are SQL identifiers and are not visited.
			return this.visitTableSource(tableSource.getAlias(), tableSource.getTableName(),
					tableSource.getColumns(), tableSource.getColumnClasses(), tableSource.getSqlSourceId());
		}
		else if (source instanceof TemporaryTableSource)
		{
			TemporaryTableSource temporaryTableSource = (TemporaryTableSource)source;
			// The id may be null and is passed through unchanged.
			return this.visitTemporaryTableSource(temporaryTableSource.getAlias(),
					temporaryTableSource.getTemporaryTableName(),
					temporaryTableSource.getColumnClasses(), temporaryTableSource.getSqlSourceId());
		}
		else if (source instanceof UnionSource)
		{
			UnionSource unionSource = (UnionSource)source;
			// Member sources are visited in order, so the i-th visited source matches the i-th
			// member.
			return this.visitUnionSource(unionSource.getAlias(),
					unionSource.isAll(),
					StreamSupport.stream(unionSource.getSources())
							.<S> map(item -> this.visit(item))
							.collect(Collectors.<S> toList()));
		}
		else if (source instanceof GroupBySource)
		{
			GroupBySource groupBySource = (GroupBySource)source;
			// The child source is visited before the grouping expressions.
			return this.visitGroupBySource(this.visit(groupBySource.getSource()),
					StreamSupport.stream(groupBySource.getGroupByColumns())
							.<E> map(item -> this.visit(item))
							.collect(Collectors.<E> toList()));
		}
		else if (source instanceof SimpleGroupBySource)
		{
			SimpleGroupBySource simpleGroupBySource = (SimpleGroupBySource)source;
			// Output columns are visited as aggregate functions (AF), while grouping columns are
			// visited as expressions (E); in both, names and values are paired by position.
			return this.visitSimpleGroupBySource(simpleGroupBySource.getAlias(),
					this.visit(simpleGroupBySource.getSource()),
					new VisitedOrderedColumns<AF>(
							simpleGroupBySource.getColumns().getColumnNames(),
							StreamSupport.stream(simpleGroupBySource.getColumns().getColumnExpressions())
									.<AF> map(item -> this.visit(item))
									.collect(Collectors.<AF> toList())),
					new VisitedOrderedColumns<E>(
							simpleGroupBySource.getGroupByColumns().getColumnNames(),
							StreamSupport.stream(simpleGroupBySource.getGroupByColumns().getColumnExpressions())
									.<E> map(item -> this.visit(item))
									.collect(Collectors.<E> toList())),
					simpleGroupBySource.getHaving() == null
							? null
							: this.visit(simpleGroupBySource.getHaving()));
		}
		else if (source instanceof XodusSource)
		{
			XodusSource xodusSource = (XodusSource)source;
			// The filter and order stay in their store-specific form, as in the Nitrite branch.
			return this.visitXodusSource(xodusSource.getAlias(), xodusSource.getNoSqlStoreId(), xodusSource.getColumns(),
					xodusSource.getFilter(), xodusSource.getOrder());
		}
		else
		{
			// Any source type without a branch above ends here.
			throw new SourceException(IMessagesList.Messages.unsupported_source(this.getClass(), source.getClass()));
		}
	}

	/**
	 * Both operands are visited left then right before the type is checked, so an unsupported
	 * binary type still visits its operands and then throws.
	 */
	private E visit(BinarySourceExpression expression)
	{
		E visitedLeft = this.visit(expression.getLeftExpression());
		E visitedRight = this.visit(expression.getRightExpression());
		if (expression instanceof ConcatSourceExpression)
		{
			return this.visitConcatSourceExpression(visitedLeft, visitedRight);
		}
		else if (expression instanceof SubtractSourceExpression)
		{
			return this.visitSubtractSourceExpression(visitedLeft, visitedRight);
		}
		else if (expression instanceof MultiplySourceExpression)
		{
			return this.visitMultiplySourceExpression(visitedLeft, visitedRight);
		}
		else if (expression instanceof DivideSourceExpression)
		{
			return this.visitDivideSourceExpression(visitedLeft, visitedRight);
		}
		else if (expression instanceof ModuloSourceExpression)
		{
			return this.visitModuloSourceExpression(visitedLeft, visitedRight);
		}
		else if (expression instanceof PlusSourceExpression)
		{
			return this.visitPlusSourceExpression(visitedLeft, visitedRight);
		}
		else if (expression instanceof MinSourceExpression)
		{
			return this.visitMinSourceExpression(visitedLeft, visitedRight);
		}
		else if (expression instanceof MaxSourceExpression)
		{
			return this.visitMaxSourceExpression(visitedLeft, visitedRight);
		}
		else
		{
			// Binary types without a branch above end here, after their operands have already been
			// visited.
			throw new SourceException(String.format("%s is not supported by %s", expression.getClass(), this.getClass()));
		}
	}

	/**
	 * The operand is visited once up front and shared by every branch.
	 */
	private E visit(UnarySourceExpression expression)
	{
		E visitedOperand = this.visit(expression.getOperand());
		if (expression instanceof DateSourceExpression)
		{
			return this.visitDateSourceExpression(visitedOperand);
		}
		else if (expression instanceof RightTrimSourceExpression)
		{
			return this.visitRightTrimSourceExpression(visitedOperand);
		}
		else if (expression instanceof ToLowerSourceExpression)
		{
			return this.visitToLowerSourceExpression(visitedOperand);
		}
		else if (expression instanceof UnaryPositiveSourceExpression)
		{
			return this.visitUnaryPositiveSourceExpression(visitedOperand);
		}
		else if (expression instanceof UnaryNegativeSourceExpression)
		{
			return this.visitUnaryNegativeSourceExpression(visitedOperand);
		}
		else if (expression instanceof CastToDateSourceExpression)
		{
			return this.visitCastToDateSourceExpression(visitedOperand);
		}
		else if (expression instanceof CastToDateTimeSourceExpression)
		{
			return this.visitCastToDateTimeSourceExpression(visitedOperand);
		}
		else if (expression instanceof CastToTimeSourceExpression)
		{
			return this.visitCastToTimeSourceExpression(visitedOperand);
		}
		else if (expression instanceof LengthSourceExpression)
		{
			return this.visitLengthSourceExpression(visitedOperand);
		}
		else
		{
			throw new SourceException(String.format("%s is not supported by %s", expression.getClass(), this.getClass()));
		}
	}

	/**
	 * Both sides are visited as boolean expressions, left before right, before the operator is
	 * chosen.
	 */
	private BE visit(BinaryBooleanSourceExpression expression)
	{
		BE visitedLeft = this.visit(expression.getLeftExpression());
		BE visitedRight = this.visit(expression.getRightExpression());
		if (expression instanceof AndSourceExpression)
		{
			return this.visitAndSourceExpression(visitedLeft, visitedRight);
		}
		else if (expression instanceof OrSourceExpression)
		{
			return this.visitOrSourceExpression(visitedLeft, visitedRight);
		}
		else
		{
			throw new SourceException(String.format("%s is not supported by %s", expression.getClass(), this.getClass()));
		}
	}

	/**
	 * <p>
	 * Visit {@link CreateTemporarySqlTableSource}.
	 * </p>
	 *
	 * @param selectOperator
	 *            Source for creating temporary table
	 * @param sqlSourceId
	 *            Source identifier
	 * @return Visited source
	 */
	protected abstract S visitCreateTemporarySqlTableSource(SelectOperator selectOperator,
			SqlSourceId sqlSourceId);

	/**
	 * <p>
	 * Visit {@link CreateTemporaryTableSource}.
	 * </p>
	 *
	 * @param data
	 *            Source for creating temporary table
	 * @param tableName
	 *            Table name
	 * @param sqlSourceId
	 *            Source identifier
	 * @param sqlColumns
	 *            SQL columns
	 * @return Visited source
	 */
	protected abstract S visitCreateTemporaryTableSource(S data, SourceIdentifier tableName,
			@Nullable SqlSourceId sqlSourceId, @Nullable ImmutableList<ColumnDefinition> sqlColumns);

	/**
	 * <p>
	 * Visit {@link CustomSource}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param customSourceId
	 *            Custom source identifier
	 * @param columns
	 *            Columns
	 * @param externalExpressions
	 *            External expressions
	 * @param customFilter
	 *            Custom filter
	 * @param customData
	 *            Custom data
	 * @return Visited source
	 */
	protected abstract S visitCustomSource(SourceIdentifier alias, CustomSourceId customSourceId,
			OrderedColumns<Class<?>> columns, List<E> externalExpressions,
			@Nullable VisitedOrderedColumns<E> customFilter, @Nullable Object customData);

	/**
	 * <p>
	 * Visit {@link DistinctSource}.
	 * </p>
	 *
	 * @param source
	 *            Source
	 * @return Visited source
	 */
	protected abstract S visitDistinctSource(S source);

	/**
	 * <p>
	 * Visit {@link DualSource}.
	 * </p>
	 *
	 * @return Visited source
	 */
	protected abstract S visitDualSource();

	/**
	 * <p>
	 * Visit {@link EmptySource}.
	 * </p>
	 *
	 * @param columns
	 *            Columns
	 * @return Visited source
	 */
	protected abstract S visitEmptySource(List<E> columns);

	/**
	 * <p>
	 * Visit {@link FilteredSource}.
	 * </p>
	 *
	 * @param source
	 *            Source
	 * @param filter
	 *            Filter
	 * @return Visited source
	 */
	protected abstract S visitFilteredSource(S source, BE filter);

	/**
	 * <p>
	 * Visit {@link LimitedSource}.
	 * </p>
	 *
	 * @param source
	 *            Source
	 * @param limit
	 *            Limit
	 * @return Visited source
	 */
	protected abstract S visitLimitedSource(S source, int limit);

	/**
	 * <p>
	 * Visit {@link NitriteSource}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param noSqlStoreId
	 *            NoSQL store ID
	 * @param columns
	 *            Columns with their query names
	 * @param filter
	 *            Filter
	 * @param order
	 *            Order
	 * @return Visited source
	 */
	protected abstract S visitNitriteSource(SourceIdentifier alias, NoSqlStoreId noSqlStoreId,
			OrderedColumns<ColumnNameAndClass> columns, @Nullable NitriteExpression filter,
			@Nullable NoSqlOrderOptions order);

	/**
	 * <p>
	 * Visit {@link NoSqlFixedSource}.
	 * </p>
	 *
	 * @param documents Documents
	 * @return Visited source
	 */
	protected abstract S visitNoSqlFixedSource(List<NoSqlFixedSource.Document> documents);

	/**
	 * <p>
	 * Visit {@link NoSqlSourcePrecursor}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param source
	 *            Source
	 * @return Visited source
	 */
	protected abstract S visitNoSqlSourcePrecursor(SourceIdentifier alias, S source);

	/**
	 * <p>
	 * Visit {@link OrderedSource}.
	 * </p>
	 *
	 * @param source
	 *            Source
	 * @param order
	 *            Order
	 * @return Visited source
	 */
	protected abstract S visitOrderedSource(S source, List<VisitedOrderBy<E>> order);

	/**
	 * <p>
	 * Visit {@link FixedDataSource}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param columns
	 *            Columns
	 * @param data
	 *            Data
	 * @return Visited source
	 */
	protected abstract S visitFixedDataSource(SourceIdentifier alias,
			List<SourceIdentifier> columns, List<Object[]> data);

	/**
	 * <p>
	 * Visit {@link JoinedSources}.
	 * </p>
	 *
	 * @param type
	 *            Join type
	 * @param left
	 *            Left source
	 * @param right
	 *            Right source
	 * @param condition
	 *            Boolean expression
	 * @return Visited source
	 */
	protected abstract S visitJoinedSources(JoinType type, S left, S right, BE condition);

	/**
	 * <p>
	 * Visit {@link ProjectionSource}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param source
	 *            Source
	 * @param columns
	 *            Ordered columns
	 * @return Visited source
	 */
	protected abstract S visitProjectionSource(SourceIdentifier alias, S source,
			VisitedOrderedColumns<E> columns);

	/**
	 * <p>
	 * Visit {@link RowNumeratorSource}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param source
	 *            Source
	 * @param window
	 *            Window
	 * @param startNumber
	 *            Start number
	 * @return Visited source
	 */
	protected abstract S visitRowNumeratorSource(SourceIdentifier alias, S source,
			List<E> window, E startNumber);

	/**
	 * <p>
	 * Visit {@link SourceWithOffset}.
	 * </p>
	 *
	 * @param source
	 *            Source
	 * @param offset
	 *            Offset
	 * @return Visited source
	 */
	protected abstract S visitSourceWithOffset(S source, int offset);

	/**
	 * <p>
	 * Visit {@link SqlSource}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param sqlQuery
	 *            SQL query
	 * @param columnClasses
	 *            Column classes
	 * @param params
	 *            Parameters
	 * @param sqlSourceId
	 *            Source identifier
	 * @return Visited source
	 */
	protected abstract S visitSqlSource(SourceIdentifier alias, SqlQuery sqlQuery,
			List<Class<?>> columnClasses, List<VisitedParamInfo<E>> params,
			SqlSourceId sqlSourceId);

	/**
	 * <p>
	 * Visit {@link TableSource}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param tableName
	 *            Table
	 * @param columns
	 *            Columns
	 * @param columnClasses
	 *            Column classes
	 * @param sqlSourceId
	 *            Source identifier
	 * @return Visited source
	 */
	protected abstract S visitTableSource(SourceIdentifier alias, SqlIdentifier tableName,
			List<SqlIdentifier> columns, List<Class<?>> columnClasses, SqlSourceId sqlSourceId);

	/**
	 * <p>
	 * Visit {@link TemporaryTableSource}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param temporaryTableName
	 *            Temporary table name
	 * @param columnClasses
	 *            Column classes
	 * @param sqlSourceId
	 *            Source identifier
	 * @return Visited source
	 */
	protected abstract S visitTemporaryTableSource(SourceIdentifier alias,
			SourceIdentifier temporaryTableName, OrderedColumns<Class<?>> columnClasses, @Nullable SqlSourceId sqlSourceId);

	/**
	 * <p>
	 * Visit {@link UnionSource}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param all
	 *            All
	 * @param sources
	 *            Sources
	 * @return Visited source
	 */
	protected abstract S visitUnionSource(SourceIdentifier alias, boolean all,
			List<S> sources);

	/**
	 * <p>
	 * Visit {@link GroupBySource}.
	 * </p>
	 *
	 * @param source
	 *            Source
	 * @param groupByColumns
	 *            Group by columns
	 * @return Visited source
	 */
	protected abstract S visitGroupBySource(S source, List<E> groupByColumns);

	/**
	 * <p>
	 * Visit {@link SimpleGroupBySource}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param source
	 *            Source
	 * @param columns
	 *            Columns
	 * @param groupByColumns
	 *            Group by columns
	 * @param having
	 *            Having
	 * @return Visited source
	 */
	protected abstract S visitSimpleGroupBySource(SourceIdentifier alias, S source,
			VisitedOrderedColumns<AF> columns, VisitedOrderedColumns<E> groupByColumns, @Nullable BE having);

	/**
	 * <p>
	 * Visit {@link XodusSource}.
	 * </p>
	 *
	 * @param alias
	 *            Alias
	 * @param noSqlStoreId
	 *            NoSQL store ID
	 * @param columns
	 *            Columns
	 * @param filter
	 *            Filter
	 * @param order
	 *            Order
	 * @return Visited source
	 */
	protected abstract S visitXodusSource(SourceIdentifier alias, NoSqlStoreId noSqlStoreId, OrderedColumns<ColumnNameAndClass> columns, @Nullable XodusExpression filter,
										   @Nullable NoSqlOrderOptions order);

	/**
	 * <p>
	 * Visit {@link AssertSourceExpression}.
	 * </p>
	 *
	 * @param expression
	 *            Expression
	 * @param message
	 *            Message
	 * @return Visited expression
	 */
	protected abstract BE visitAssertSourceExpression(BE expression, E message);

	/**
	 * <p>
	 * Visit {@link FunctionSourceExpression}.
	 * </p>
	 *
	 * @param args
	 *            Visited arguments
	 * @param function
	 *            Function
	 * @param resultClass
	 *            Result class
	 * @return Visited expression
	 */
	protected abstract E visitFunctionSourceExpression(List<E> args, Function<Object[], Object> function,
			Class<?> resultClass);

	/**
	 * <p>
	 * Visit {@link ComposeSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Visited operand
	 * @param function
	 *            Function
	 * @param resultClass
	 *            Result class
	 * @return Visited expression
	 */
	protected abstract E visitComposeSourceExpression(E operand,
			Function<Object, Object> function, Class<?> resultClass);

	/**
	 * <p>
	 * Visit {@link CastSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Visited operand
	 * @param classToCast
	 *            Class to cast
	 * @return Visited expression
	 */
	protected abstract E visitCastSourceExpression(E operand, Class<?> classToCast);

	/**
	 * <p>
	 * Visit {@link CastArraySourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Visited operand
	 * @param length
	 *            Length
	 * @param varying
	 *            Varying flag
	 * @param sqlType
	 *            SQL type
	 * @return Visited expression
	 */
	protected abstract E visitCastArraySourceExpression(E operand, int length,
			boolean varying, @Nullable SqlType sqlType);

	/**
	 * <p>
	 * Visit {@link CastNumericSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Visited operand
	 * @param precision
	 *            Precision
	 * @param scale
	 *            Scale
	 * @param sqlType
	 *            SQL type
	 * @return Visited expression
	 */
	protected abstract E visitCastNumericSourceExpression(E operand, int precision,
			int scale, @Nullable SqlType sqlType);

	/**
	 * <p>
	 * Visit {@link ColumnSourceExpression}.
	 * </p>
	 *
	 * @param sourceAlias
	 *            Source alias
	 * @param columnName
	 *            Column name
	 * @return Visited expression
	 */
	protected abstract E visitAliasedColumnSourceExpression(SourceIdentifier sourceAlias,
			SourceIdentifier columnName);

	/**
	 * <p>
	 * Visit {@link NoSqlColumnPrecursorSourceExpression}.
	 * </p>
	 *
	 * @param sourcePrecursorAlias
	 *            Source precursor alias
	 * @param columnNameAndClass
	 *            Column name and class
	 * @return Visited expression
	 */
	protected abstract E visitNoSqlColumnPrecursorSourceExpression(
			SourceIdentifier sourcePrecursorAlias, ColumnNameAndClass columnNameAndClass);

	/**
	 * <p>
	 * Visit {@link AggregateFunctionExpression}.
	 * </p>
	 *
	 * @param aggregateFunction
	 *            Visited aggregate function
	 * @return Visited expression
	 */
	protected abstract E visitAggregateFunctionExpression(AF aggregateFunction);

	/**
	 * <p>
	 * Visit {@link ConstSourceExpression}.
	 * </p>
	 *
	 * @param value
	 *            Value
	 * @return Visited expression
	 */
	protected abstract E visitConstSourceExpression(Object value);

	/**
	 * <p>
	 * Visit {@link NullSourceExpression}.
	 * </p>
	 *
	 * @return Visited expression
	 */
	protected abstract E visitNullSourceExpression();

	/**
	 * <p>
	 * Visit {@link ScalarSourceExpression}.
	 * </p>
	 *
	 * @param source
	 *            Source
	 * @return Visited expression
	 */
	protected abstract E visitScalarSourceExpression(S source);

	/**
	 * <p>
	 * Visit {@link SubstringSourceExpression}.
	 * </p>
	 *
	 * @param baseExpression
	 *            Base expression
	 * @param startPosition
	 *            Start position
	 * @param length
	 *            Length
	 * @return Visited expression
	 */
	protected abstract E visitSubstringSourceExpression(E baseExpression, E startPosition, E length);

	/**
	 * <p>
	 * Visit {@link ConcatSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract E visitConcatSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link LeftPadSourceExpression}.
	 * </p>
	 *
	 * @param source
	 *            Source
	 * @param length
	 *            Length
	 * @param padChar
	 *            Padding char
	 * @return Visited expression
	 */
	protected abstract E visitLeftPadSourceExpression(E source, int length, char padChar);

	/**
	 * <p>
	 * Visit {@link RightPadSourceExpression}.
	 * </p>
	 *
	 * @param source
	 *            Source
	 * @param length
	 *            Length
	 * @param padChar
	 *            Padding char
	 * @return Visited expression
	 */
	protected abstract E visitRightPadSourceExpression(E source,
			int length, char padChar);

	/**
	 * <p>
	 * Visit {@link PlusSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract E visitPlusSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link MinSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract E visitMinSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link MaxSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract E visitMaxSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link SubtractSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract E visitSubtractSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link MultiplySourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract E visitMultiplySourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link DivideSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract E visitDivideSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link ModuloSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract E visitModuloSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link RoundSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Visited operand
	 * @param precision
	 *            Precision
	 * @return Visited expression
	 */
	protected abstract E visitRoundSourceExpression(E operand, int precision);

	/**
	 * <p>
	 * Visit {@link FloorSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Visited operand
	 * @return Visited expression
	 */
	protected abstract E visitFloorSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link TruncateSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @param length
	 *            Length
	 * @return Visited expression
	 */
	protected abstract E visitTruncateSourceExpression(E operand, E length);

	/**
	 * <p>
	 * Visit {@link UnaryPositiveSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Visited operand
	 * @return Visited expression
	 */
	protected abstract E visitUnaryPositiveSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link UnaryNegativeSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Visited operand
	 * @return Visited expression
	 */
	protected abstract E visitUnaryNegativeSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link CaseSourceExpression}.
	 * </p>
	 *
	 * @param whens
	 *            Whens
	 * @param elseExpression
	 *            Else expression
	 * @return Visited expression
	 */
	protected abstract E visitCaseSourceExpression(List<VisitedWhen<E, BE>> whens,
			@Nullable E elseExpression);

	/**
	 * <p>
	 * Visit {@link SearchedCaseSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @param whens
	 *            Whens
	 * @param elseExpression
	 *            Else expression
	 * @return Visited expression
	 */
	protected abstract E visitSearchedCaseSourceExpression(E operand, List<VisitedSearchWhen<E>> whens,
			@Nullable E elseExpression);

	/**
	 * <p>
	 * Visit {@link CoalesceSourceExpression}.
	 * </p>
	 *
	 * @param expression
	 *            Expression
	 * @param ifNullExpression
	 *            Expression to be returned in case of null
	 * @return Visited expression
	 */
	protected abstract E visitCoalesceSourceExpression(E expression, E ifNullExpression);

	/**
	 * <p>
	 * Visit {@link DateSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @return Visited expression
	 */
	protected abstract E visitDateSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link DateTimePartSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @param part
	 *            Part
	 * @return Visited expression
	 */
	protected abstract E visitDateTimePartSourceExpression(E operand, ChronoField part);

	/**
	 * <p>
	 * Visit {@link DateDiffSourceExpression}.
	 * </p>
	 *
	 * @param part
	 *            Part
	 * @param startDate
	 *            Start date
	 * @param endDate
	 *            End date
	 * @return Visited expression
	 */
	protected abstract E visitDateDiffSourceExpression(ChronoField part, E startDate, E endDate);

	/**
	 * <p>
	 * Visit {@link DateAddSourceExpression}.
	 * </p>
	 *
	 * @param part
	 *            Part
	 * @param number
	 *            Number
	 * @param date
	 *            Date
	 * @return Visited expression
	 */
	protected abstract E visitDateAddSourceExpression(ChronoField part, E number, E date);

	/**
	 * <p>
	 * Visit {@link AtTimeZoneSourceExpression}.
	 * </p>
	 *
	 * @param dateTime
	 *            Date/time
	 * @param timeZone
	 *            Time zone
	 * @return Visited expression
	 */
	protected abstract E visitAtTimeZoneSourceExpression(E dateTime, E timeZone);

	/**
	 * <p>
	 * Visit {@link DbEngDateTimeConvertSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @param conversionType
	 *            Conversion type
	 * @param scale
	 *            Scale
	 * @return Visited expression
	 */
	protected abstract E visitDbEngDateTimeConvertSourceExpression(E operand,
			ConversionType conversionType, int scale);

	/**
	 * <p>
	 * Visit {@link RightTrimSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @return Visited expression
	 */
	protected abstract E visitRightTrimSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link ToLowerSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @return Visited expression
	 */
	protected abstract E visitToLowerSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link DateTimeSourceExpression}.
	 * </p>
	 *
	 * @param year
	 *            Year
	 * @param month
	 *            Month
	 * @param day
	 *            Day
	 * @param hours
	 *            Hours
	 * @param minutes
	 *            Minutes
	 * @param seconds
	 *            Seconds
	 * @param nanos
	 *            Nanos
	 * @return Visited expression
	 */
	protected abstract E visitDateTimeSourceExpression(E year, E month, E day, E hours,
			E minutes, E seconds, E nanos);

	/**
	 * <p>
	 * Visit {@link CreateUUIDSourceExpression}.
	 * </p>
	 *
	 * @return Visited expression
	 */
	protected abstract E visitCreateUUIDSourceExpression();

	/**
	 * <p>
	 * Visit {@link CastToDateSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @return Visited expression
	 */
	protected abstract E visitCastToDateSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link CastToDateTimeSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @return Visited expression
	 */
	protected abstract E visitCastToDateTimeSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link CastToTimeSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @return Visited expression
	 */
	protected abstract E visitCastToTimeSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link LengthSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Visited operand
	 * @return Visited expression
	 */
	protected abstract E visitLengthSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link GuardedValueSourceExpression}.
	 * </p>
	 *
	 * @param condition
	 *            Condition
	 * @param message
	 *            Message
	 * @param value
	 *            Value
	 * @return Visited expression
	 */
	protected abstract E visitGuardedValueSourceExpression(BE condition, E message, E value);

	/**
	 * <p>
	 * Visit {@link AndSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract BE visitAndSourceExpression(BE left, BE right);

	/**
	 * <p>
	 * Visit {@link OrSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract BE visitOrSourceExpression(BE left, BE right);

	/**
	 * <p>
	 * Visit {@link BooleanConstSourceExpression}.
	 * </p>
	 *
	 * @param value
	 *            Value
	 * @return Visited expression
	 */
	protected abstract BE visitBooleanConstSourceExpression(boolean value);

	/**
	 * <p>
	 * Visit {@link EqSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract BE visitEqSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link NeqSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract BE visitNeqSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link GtSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract BE visitGtSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link GteSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract BE visitGteSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link LtSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract BE visitLtSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link LteSourceExpression}.
	 * </p>
	 *
	 * @param left
	 *            Left
	 * @param right
	 *            Right
	 * @return Visited expression
	 */
	protected abstract BE visitLteSourceExpression(E left, E right);

	/**
	 * <p>
	 * Visit {@link NotSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @return Visited expression
	 */
	protected abstract BE visitNotSourceExpression(BE operand);

	/**
	 * <p>
	 * Visit {@link IsNullSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @return Visited expression
	 */
	protected abstract BE visitIsNullSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link NotNullSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @return Visited expression
	 */
	protected abstract BE visitNotNullSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link InSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @param expressions
	 *            Expressions
	 * @return Visited expression
	 */
	protected abstract BE visitInSourceExpression(E operand, List<E> expressions);

	/**
	 * <p>
	 * Visit {@link InSubSourceSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @param subSource
	 *            Subquery source
	 * @return Visited expression
	 */
	protected abstract BE visitInSubSourceExpression(E operand, S subSource);

	/**
	 * <p>
	 * Visit {@link CastToBoolSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Operand
	 * @return Visited expression
	 */
	protected abstract BE visitCastToBoolSourceExpression(E operand);

	/**
	 * <p>
	 * Visit {@link ExistsSourceExpression}.
	 * </p>
	 *
	 * @param subSource
	 *            SubSource
	 * @return Visited expression
	 */
	protected abstract BE visitExistsSourceExpression(S subSource);

	/**
	 * <p>
	 * Visit {@link NotExistsSourceExpression}.
	 * </p>
	 *
	 * @param subSource
	 *            SubSource
	 * @return Visited expression
	 */
	protected abstract BE visitNotExistsSourceExpression(S subSource);

	/**
	 * <p>
	 * Visit {@link LikeSourceExpression}.
	 * </p>
	 *
	 * @param operand
	 *            Expression to check
	 * @param pattern
	 *            Pattern
	 * @param escapeCharacter
	 *            Escape character
	 * @return Visited expression
	 */
	protected abstract BE visitLikeSourceExpression(E operand, E pattern, @Nullable E escapeCharacter);

	/**
	 * <p>
	 * Visit {@link AvgSourceAggregateFunction}.
	 * </p>
	 *
	 * @param column
	 *            Column expression
	 * @param distinct
	 *            Distinct flag
	 * @return Visited expression
	 */
	protected abstract AF visitAvgSourceAggregateFunction(E column, boolean distinct);

	/**
	 * <p>
	 * Visit {@link CountSourceAggregateFunction}.
	 * </p>
	 *
	 * @param column
	 *            Column expression
	 * @param distinct
	 *            Distinct flag
	 * @return Visited expression
	 */
	protected abstract AF visitCountSourceAggregateFunction(E column, boolean distinct);

	/**
	 * <p>
	 * Visit {@link CountRowsSourceAggregateFunction}.
	 * </p>
	 *
	 * @return Visited expression
	 */
	protected abstract AF visitCountRowsSourceAggregateFunction();

	/**
	 * <p>
	 * Visit {@link MinSourceAggregateFunction}.
	 * </p>
	 *
	 * @param column
	 *            Column expression
	 * @return Visited expression
	 */
	protected abstract AF visitMinSourceAggregateFunction(E column);

	/**
	 * <p>
	 * Visit {@link MaxSourceAggregateFunction}.
	 * </p>
	 *
	 * @param column
	 *            Column expression
	 * @return Visited expression
	 */
	protected abstract AF visitMaxSourceAggregateFunction(E column);

	/**
	 * <p>
	 * Visit {@link SumSourceAggregateFunction}.
	 * </p>
	 *
	 * @param column
	 *            Column expression
	 * @param distinct
	 *            Distinct flag
	 * @return Visited expression
	 */
	protected abstract AF visitSumSourceAggregateFunction(E column, boolean distinct);

}
