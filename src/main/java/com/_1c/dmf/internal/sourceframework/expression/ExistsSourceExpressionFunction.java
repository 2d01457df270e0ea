/*
 * Tests whether a subquery yields any row for the current outer row: it opens the sub-engine's row
 * set bound to that row, reads at most one row, and closes the set via try-with-resources.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;

public class ExistsSourceExpressionFunction extends BooleanSourceExpressionFunction {

	private final ISourceEngine subSourceEngine;

	public ExistsSourceExpressionFunction(ISourceEngine subSourceEngine) {
		this.subSourceEngine = subSourceEngine;
	}

	@Override
	public Boolean apply(IRow row) {
		try(IRowSet rowSet = subSourceEngine.getRowSet(row);) {
			return rowSet.next();
		}
	}
}
