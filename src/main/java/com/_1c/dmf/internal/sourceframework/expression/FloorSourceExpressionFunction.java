/*
 * Rounds a numeric operand down to a whole number while keeping its type: BigDecimal through a
 * utility, Double through Math.floor, and Integer or Long unchanged because they are already
 * whole.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.SourceException;
import com.e1c.g5rt.utils.common.BigDecimalUtil;

import java.math.BigDecimal;

public class FloorSourceExpressionFunction extends UnarySourceExpressionFunction {

	public FloorSourceExpressionFunction(ISourceExpressionFunction operandFunction) {
		super(operandFunction);
	}

	@Override
	protected Object applyUnary(Object result) {
		if (result instanceof BigDecimal) {
			return BigDecimalUtil.floor((BigDecimal)result);
		} else if (result instanceof Double) {
			return Math.floor((Double)result);
		} else if (result instanceof Integer || result instanceof Long) {
			return result;
		} else if (result instanceof Number) {
			throw new SourceException(String.format("Unknown numeric type %s", result.getClass()));
		} else {
			throw new SourceException(String.format("Result should be numeric. Found %s", result.getClass()));
		}
	}
}
