/*
 * Builds a NitriteSourceEngine for a Nitrite-backed source. The store is looked up by id among the
 * context's NoSQL stores, and each output column is qualified with the source alias. The optional
 * filter is translated by BuildNitriteExpressionFunctionVisitor, and the order options are
 * converted to the store's form. After the engine is built, the context records the resulting row
 * order with the helper shared with the Xodus evaluator, so later evaluators can rely on it.
 */
package com._1c.dmf.internal.sourceframework.source;

import static com._1c.dmf.internal.sourceframework.source.XodusSourceEvaluator.getNoSqlOrder;
import static com._1c.dmf.source.expression.SourceExpressions.column;
import static java8.util.stream.StreamSupport.stream;

import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.NitriteSourceEngine;
import com._1c.dmf.internal.sourceframework.nitrite.function.BuildNitriteExpressionFunctionVisitor;
import com._1c.dmf.nosql.OrderOptions;
import com._1c.dmf.source.NitriteSource;
import com._1c.dmf.source.NoSqlOrderOptions;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java8.util.stream.Collectors;

public class NitriteSourceEvaluator implements ISourceEvaluator<NitriteSource> {

	@Override
	public ISourceEngine evaluate(NitriteSource source, ISourceEvaluationContext context) {
		ISourceEngine result = new NitriteSourceEngine(
				source.getAlias(), context.getNoSqlStores().get(source.getNoSqlStoreId()),
				ImmutableList.copyOf(stream(source.getColumns().getColumnNames()).map(columnName -> column(source.getAlias(), columnName))
						.collect(Collectors.toList())),
				source.getColumns().getColumnExpressions(), source.getFilter() == null ? null
						: new BuildNitriteExpressionFunctionVisitor(context).visit(source.getFilter()), convertOrderOptions(source.getOrder()));
		context.setCurrentOrder(getNoSqlOrder(source.getAlias(), source.getColumns(), source.getOrder()));
		return result;
	}

	@Override
	public Class<NitriteSource> evaluableType() {
		return NitriteSource.class;
	}
	
	/**
	 * A null order gives null options. Property, direction, skip and limit are copied, and the
	 * third argument is always false.
	 */
	static OrderOptions convertOrderOptions(@Nullable NoSqlOrderOptions order) {
		if (order == null)
			return null;
		return new OrderOptions(order.getProperty(), order.isAscending(), false, order.getSkip(), order.getLimit());
	}

}
