package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com._1c.dmf.sourceframework.SourceAggregator;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Interface of query evaluation context. It is used for hold information about connections and prepare information
 * about types and columns lists for optimization.
 */
public interface ISourceEvaluationContext extends ISourceBaseContext
{

	/**
	 * Overloads turn sources, expressions, conditions and aggregates into executable forms.
	 */
	ISourceEngine evaluate(Source source);

	ISourceExpressionFunction evaluate(SourceExpression expression);

	BooleanSourceExpressionFunction evaluate(BooleanSourceExpression condition);

	SourceAggregator evaluate(SourceAggregateFunction aggregateFunction);

	/**
	 * Returns a snapshot list of nested sources used for evaluators recursion tracking.
	 * Should be called in {@link ISourceEvaluator#evaluate} method of
	 * implementations of {@link ISourceEvaluator} interface.
	 */
	List<Source> getCurrentSourcesStack();

	/**
	 * Current ordering lets evaluators such as ordered grouping rely on sorted input.
	 */
	void setCurrentOrder(ImmutableList<OrderedSource.OrderBy> orderBy);

	ImmutableList<OrderedSource.OrderBy> getCurrentOrder();

	/**
	 * Keeps the current order in effect for the enclosing evaluation.
	 */
	void preserveCurrentOrder();

	/**
	 * Null when the expression's type cannot be determined.
	 */
	@Nullable
	ResultType.ResultClass getType(SourceExpression source);

	List<ColumnSourceExpression> getColumns(Source source);
}
