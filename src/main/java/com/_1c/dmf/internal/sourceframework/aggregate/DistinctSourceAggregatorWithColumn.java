/*
 * Aggregates only the distinct non-null values of a column. Each row's value is checked against a
 * set of values already seen, and only a first occurrence is forwarded to the wrapped column
 * aggregator, which supplies the result.
 */
package com._1c.dmf.internal.sourceframework.aggregate;

import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.SourceAggregator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Позволяет вычислить выражение с корневым узлом в виде функции агрегации
 * Отсчет начинает после добавления нового значения
 */
public class DistinctSourceAggregatorWithColumn extends SourceAggregator {

	private final ISourceExpressionFunction column;
	private final IColumnSourceAggregator columnSourceAggregator;
	private final Set<Object> values;

	public DistinctSourceAggregatorWithColumn(ISourceExpressionFunction column, IColumnSourceAggregator columnSourceAggregator) {
		Preconditions.checkNotNull(column, "column must not be null");
		Preconditions.checkNotNull(columnSourceAggregator, "columnSourceAggregator must not be null");
		this.column = column;
		this.columnSourceAggregator = columnSourceAggregator;
		this.values = Sets.newHashSet();
	}

	@Override
	public void init() {
		columnSourceAggregator.init();
		// Cleared together with the inner aggregator so that a new run does not treat earlier
		// values as duplicates.
		values.clear();
	}

	@Override
	public final void apply(IRow row) {
		Object value = column.apply(row);
		// Set.add returns false for a value equal to one already seen; BigDecimal equality
		// includes scale, so 1.0 and 1.00 both count.
		if (value != null && values.add(value)) {
			columnSourceAggregator.apply(value);
		}
	}

	@Override
	public Object getValue() {
		return columnSourceAggregator.getValue();
	}


}
