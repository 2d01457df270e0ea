/*
 * Base class for single-operand functions. It evaluates the operand, returns null for a null value
 * and otherwise hands the value to applyUnary.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

public abstract class UnarySourceExpressionFunction implements ISourceExpressionFunction
{
	private final ISourceExpressionFunction operandFunction;
	
	protected UnarySourceExpressionFunction(ISourceExpressionFunction operandFunction)
	{
		this.operandFunction = operandFunction;
	}
	
	@Override
	@Nullable
	public Object apply(IRow row)
	{
		Object operandResult = operandFunction.apply(row);
		if (operandResult == null)
		{
			return null;
		}
		return applyUnary(operandResult);
	}

	/**
	 * Called only with a non-null operand result.
	 */
	protected abstract Object applyUnary(Object operandResult);
}
