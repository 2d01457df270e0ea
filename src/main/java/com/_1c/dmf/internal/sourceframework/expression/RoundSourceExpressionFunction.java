/*
 * Rounds the numeric value of an operand function to a fixed number of decimal places, choosing
 * the method by the runtime type of the value. Nulls pass through and whole-number types are
 * returned as they are. Any other type raises a SourceException.
 */
package com._1c.dmf.internal.sourceframework.expression;

import static java.lang.Math.pow;
import static java.lang.Math.round;
import static java.math.RoundingMode.HALF_UP;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.SourceException;
import com.e1c.g5rt.utils.common.BigDecimalUtil;

import java.math.BigDecimal;

/**
 * Функция округления источника
 */
public class RoundSourceExpressionFunction implements ISourceExpressionFunction
{
	private final ISourceExpressionFunction operandFunction;
	
	private final int precision;
	
	private final double precisionMultiplier;

	public RoundSourceExpressionFunction(ISourceExpressionFunction operandFunction, int precision)
	{
		this.operandFunction = operandFunction;
		this.precision = precision;
		// Computed once per instance: precision 2 gives 100.0 and precision -1 gives 0.1.
		precisionMultiplier = pow(10, precision);
	}

	@Override
	public Object apply(IRow row)
	{
		Object result = operandFunction.apply(row);
		if (result == null)
		{
			return null;
		}
		else if (result instanceof BigDecimal)
		{
			// BigDecimal rounds half up to precision places and is normalized, for example 2.345
			// gives 2.35 and 2.5 with precision 3 stays 2.5.
			return BigDecimalUtil.normalize(((BigDecimal)result).setScale(precision, HALF_UP));
		}
		else if (result instanceof Double)
		{
			double v = (Double)result;
			// Math.round rounds halves toward positive infinity: 1.25 with precision 1 becomes
			// 12.5, then 13, giving 1.3, while -1.25 gives -1.2.
			return round(v * precisionMultiplier) / precisionMultiplier;
		}
		else if (result instanceof Integer || result instanceof Long)
		{
			// Integer and Long values have no fractional part, so they are returned unchanged
			// whatever the precision.
			return result;
		}
		else if (result instanceof Number)
		{
			// Other Number types, such as Float or BigInteger, are rejected.
			throw new SourceException(String.format("Unknown numeric type %s", result.getClass()));
		}
		else
		{
			throw new SourceException(String.format("Result should be numeric. Found %s", result.getClass()));
		}
	}
}
