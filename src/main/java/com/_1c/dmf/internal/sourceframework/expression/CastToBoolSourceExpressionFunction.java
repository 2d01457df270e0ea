/*
 * Turns an expression result into a Boolean by a plain cast: null stays null, and a non-Boolean
 * result throws ClassCastException.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;

public class CastToBoolSourceExpressionFunction extends BooleanSourceExpressionFunction {

	private final ISourceExpressionFunction operandFunction;

	public CastToBoolSourceExpressionFunction(ISourceExpressionFunction operandFunction) {
		this.operandFunction = operandFunction;
	}

	@Override
	@Nullable
	public Boolean apply(IRow row) {
		final Object result = this.operandFunction.apply(row);
		return (Boolean) result;
	}

}
