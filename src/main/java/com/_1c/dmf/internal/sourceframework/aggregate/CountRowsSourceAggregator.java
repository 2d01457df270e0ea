package com._1c.dmf.internal.sourceframework.aggregate;

import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.SourceAggregator;

/**
 * Позволяет вычислить выражение с корневым узлом в виде CountRows
 */
public class CountRowsSourceAggregator extends SourceAggregator {

	private long count;
	
	@Override
	public void init() {
		// Resets to zero so the row count can be reused.
		count = 0;
	}
	
	@Override
	public void apply(IRow row) {
		// Counts every row, including rows whose columns are null.
		++count;
	}

	@Override
	public Object getValue() {
		return count;
	}
	
}
