/*
 * Evaluates a CASE expression: the whens are tried in list order, and the result of the first one
 * whose condition passes is returned, otherwise the else function's result.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;

import java.util.List;

public class CaseSourceExpressionFunction implements ISourceExpressionFunction {
	public static class When {
		private final BooleanSourceExpressionFunction condition;
		private final ISourceExpressionFunction result;

		public When(BooleanSourceExpressionFunction condition, ISourceExpressionFunction result) {
			this.condition = condition;
			this.result = result;
		}
	}
	private final List<When> whens;
	private final ISourceExpressionFunction elseFunction;

	public CaseSourceExpressionFunction(List<When> whens, ISourceExpressionFunction elseFunction) {
		this.whens = whens;
		this.elseFunction = elseFunction;
	}

	@Override
	@Nullable
	public Object apply(IRow row) {
		for (When when : whens) {
			// Conditions after the first match are not evaluated, nor are results other than the
			// chosen one.
			if (when.condition.test(row)) {
				return when.result.apply(row);
			}
		}
		// Also reached for an empty list, so elseFunction must not be null.
		return elseFunction.apply(row);
	}

}
