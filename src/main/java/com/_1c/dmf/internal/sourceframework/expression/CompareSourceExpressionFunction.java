/*
 * Base for two-operand comparisons yielding a nullable Boolean: the left operand is evaluated
 * first, the right only when the left is non-null, and subclasses implement compare for the case
 * where both are non-null, using the shared CompareHelper.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.internal.sourceframework.values.CompareHelper;
import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;

public abstract class CompareSourceExpressionFunction extends BooleanSourceExpressionFunction {

	private final ISourceExpressionFunction leftFunction;
	private final ISourceExpressionFunction rightFunction;
	protected final CompareHelper compareHelper;
	
	protected CompareSourceExpressionFunction(ISourceExpressionFunction leftFunction,
												ISourceExpressionFunction rightFunction,
												CompareHelper compareHelper) {
		this.leftFunction = leftFunction;
		this.rightFunction = rightFunction;
		this.compareHelper = compareHelper;
	}
	
	@Override
	@Nullable
	public Boolean apply(IRow row) {
		Object leftResult = leftFunction.apply(row);
		if (leftResult != null) {
			Object rightResult = rightFunction.apply(row);
			if (rightResult != null) {
				return compare(leftResult, rightResult);
			}
		}
		// Null when either side is null, so a comparison with null is unknown rather than false.
		return null;		
		
	}

	protected abstract boolean compare(Object leftResult, Object rightResult);
}
