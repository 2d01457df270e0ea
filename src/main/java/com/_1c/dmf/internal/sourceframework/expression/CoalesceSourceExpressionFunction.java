/*
 * Yields the first non-null of two expressions evaluated against the same row, evaluating the
 * fallback only when the primary result is null.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

public class CoalesceSourceExpressionFunction implements ISourceExpressionFunction {

	private final ISourceExpressionFunction expressionFunction;
	private final ISourceExpressionFunction ifNullFunction;

	public CoalesceSourceExpressionFunction(ISourceExpressionFunction expressionFunction, 
											ISourceExpressionFunction ifNullFunction) {
		this.expressionFunction = expressionFunction;
		this.ifNullFunction = ifNullFunction;
	}

	@Override
	@Nullable
	public Object apply(IRow row) {
		Object expressionResult = expressionFunction.apply(row);
		if(expressionResult != null)
		{
			return expressionResult;
		}
		// The fallback may itself return null, so the result is null only when both are null.
		return ifNullFunction.apply(row);
	}

}
