/*
 * Bridges row aggregation to a column aggregator: the column expression turns each row into a
 * value, which is forwarded, while init and getValue delegate directly to the wrapped aggregator.
 */
package com._1c.dmf.internal.sourceframework.aggregate;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.SourceAggregator;
import com.google.common.base.Preconditions;

/**
 * Позволяет вычислить выражение с корневым узлом в виде функции агрегации
 */
public class SourceAggregatorWithColumn extends SourceAggregator {

	private final ISourceExpressionFunction column;
	private final IColumnSourceAggregator columnSourceAggregator;

	public SourceAggregatorWithColumn(ISourceExpressionFunction column, IColumnSourceAggregator columnSourceAggregator) {
		Preconditions.checkNotNull(column, "column must not be null");
		Preconditions.checkNotNull(columnSourceAggregator, "columnSourceAggregator must not be null");
		this.column = column;
		this.columnSourceAggregator = columnSourceAggregator;
	}

	@Override
	public void init() {
		columnSourceAggregator.init();
	}

	@Override
	public final void apply(IRow row) {
		Object value = column.apply(row);
		// Null values are skipped, so the wrapped aggregator never sees them and a count counts
		// only non-null values.
		if (value != null) {
			columnSourceAggregator.apply(value);
		}
	}

	@Override
	public Object getValue() {
		return columnSourceAggregator.getValue();
	}


}
