package com._1c.dmf.internal.sourceframework.expression;

import static java.lang.Math.pow;
import static java.math.RoundingMode.DOWN;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.SourceException;
import com.e1c.g5rt.utils.common.BigDecimalUtil;

import java.math.BigDecimal;

/**
 * Функция усечения числа до заданного количества знаков после запятой
 */
public class TruncateSourceExpressionFunction implements ISourceExpressionFunction
{
	private final ISourceExpressionFunction operandFunction;

	private final ISourceExpressionFunction lengthFunction;

	public TruncateSourceExpressionFunction(ISourceExpressionFunction operandFunction,
			ISourceExpressionFunction lengthFunction)
	{
		this.operandFunction = operandFunction;
		this.lengthFunction = lengthFunction;
	}

	@Override
	public Object apply(IRow row)
	{
		Object operand = operandFunction.apply(row);
		// Integral values are returned as they are, without evaluating the length expression.
		if (operand == null || operand instanceof Integer || operand instanceof Long)
		{
			return operand;
		}
		else
		{
			Object lengthValue = lengthFunction.apply(row);
			// A null length means truncation to zero decimal places.
			int length = lengthValue == null ? 0 : ((Number)lengthValue).intValue();
			if (operand instanceof Double)
			{
				double result = (Double)operand;
				// Truncation goes through the decimal form of the value, so it cuts toward zero:
				// 2.789 with length 2 gives 2.78, and -2.789 gives -2.78.
				return !Double.isFinite(result) ? (long)(result * pow(10, length)) / pow(10, length)
						: BigDecimal.valueOf(result).setScale(length, DOWN).doubleValue();
			}
			else if (operand instanceof BigDecimal)
			{
				BigDecimal result = (BigDecimal)operand;
				// A scale that is already short enough is kept as it is, so 1.5 with length 3
				// stays 1.5 and is not padded to 1.500; a cut value is normalized, so -1.05 with
				// length 1 gives -1.
				return result.scale() <= length ? result : BigDecimalUtil.normalize(result.setScale(length, DOWN));
			}
			else if (operand instanceof Number)
			{
				throw new SourceException(String.format("Unknown numeric type %s", operand.getClass()));
			}
			else
			{
				throw new SourceException(String.format("Result should be numeric. Found %s", operand.getClass()));
			}
		}
	}
}
