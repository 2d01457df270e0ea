/*
 * Converts a numeric value to the target class. A value already of that exact class is returned as
 * is, and Integer, Long and Double targets use the Number conversions. Any other target builds a
 * BigDecimal from an Integer, Long or Double operand.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.SourceException;
import com.e1c.g5rt.utils.common.BigDecimalUtil;

import java.math.BigDecimal;

public class CastSourceExpressionFunction extends UnarySourceExpressionFunction {

	private final Class<?> classToCast;

	public CastSourceExpressionFunction(ISourceExpressionFunction operandFunction, Class<?> classToCast) {
		super(operandFunction);
		this.classToCast = classToCast;
	}

	@Override
	protected Object applyUnary(Object operandResult) {
		if (operandResult.getClass() == classToCast) {
			return operandResult;
		}

		if (!(operandResult instanceof Number)) {
			throw new SourceException(String.format("operandResult should be Number found %s", operandResult));
		}

		Number operand = (Number) operandResult;
		// These conversions may lose data: Double 2.7 to Integer gives 2, and a Long beyond int
		// range wraps.
		if (classToCast == Integer.class) {
			return operand.intValue();
		}
		else if (classToCast == Long.class) {
			return operand.longValue();
		}
		else if (classToCast == Double.class) {
			return operand.doubleValue();
		}
		else {
			if (operand instanceof Integer) {
				return new BigDecimal(((Integer)operand).intValue());
			}
			else if (operand instanceof Long) {
				return new BigDecimal(((Long)operand).longValue());
			}
			else if (operand instanceof Double) {
				// The decimal string form of the double is used, so 0.1 becomes 0.1 rather than
				// its exact binary value; it is normalized, so 2.0 becomes 2.
				return BigDecimalUtil.normalize(BigDecimal.valueOf(((Double)operand).doubleValue()));
			}
		}

		// Reached for any other Number, such as a Float, when the target is not Integer, Long or
		// Double.
		throw new SourceException(String.format("Unsupported operand %s", operand));

	}

}
