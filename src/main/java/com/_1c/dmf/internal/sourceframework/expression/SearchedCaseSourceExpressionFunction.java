/*
 * Evaluates a case expression. The operand is computed once and compared with each when value in
 * list order. The result function of the first match is returned; if nothing matches, the default
 * function's value is returned.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com.e1c.annotations.Nullable;

import java.util.List;

public class SearchedCaseSourceExpressionFunction implements ISourceExpressionFunction
{
	private final ISourceExpressionFunction operandFunction;

	private final List<SearchWhen> whens;

	private final ISourceExpressionFunction defaultValue;

	public SearchedCaseSourceExpressionFunction(ISourceExpressionFunction operandFunction, List<SearchWhen> whens,
			ISourceExpressionFunction defaultValue)
	{
		this.operandFunction = operandFunction;
		this.whens = whens;
		this.defaultValue = defaultValue;
	}

	@Override
	@Nullable
	public Object apply(IRow row)
	{
		Object operandResult = operandFunction.apply(row);
		// A null operand skips every branch and goes straight to the default, even if some when
		// value is null.
		if (operandResult != null)
		{
			for (SearchWhen when : whens)
			{
				// Equality uses the operand's equals, so an Integer 1 does not match a Long 1.
				// After a match, the remaining when values are not evaluated.
				if (operandResult.equals(when.getValueFunction().apply(row)))
				{
					return when.getResultFunction().apply(row);
				}
			}
		}
		return defaultValue.apply(row);
	}

	/**
	 * Pairs a compared value with the result to return when it matches.
	 */
	public static final class SearchWhen
	{
		private final ISourceExpressionFunction valueFunction;

		private final ISourceExpressionFunction resultFunction;

		public SearchWhen(ISourceExpressionFunction valueFunction, ISourceExpressionFunction resultFunction)
		{
			this.valueFunction = valueFunction;
			this.resultFunction = resultFunction;
		}

		public ISourceExpressionFunction getValueFunction()
		{
			return valueFunction;
		}

		public ISourceExpressionFunction getResultFunction()
		{
			return resultFunction;
		}
	}
}
