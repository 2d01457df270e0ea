package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.SourceException;
import com.e1c.g5rt.utils.common.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CastNumericSourceExpressionFunction extends UnarySourceExpressionFunction {

	private final int precision;
	private final int scale;

	public CastNumericSourceExpressionFunction(ISourceExpressionFunction operandFunction, int precision, int scale) {
		super(operandFunction);
		this.precision = precision;
		this.scale = scale;
	}

	@Override
	protected Object applyUnary(Object operandResult) {
		if (! (operandResult instanceof BigDecimal)) {
			throw new SourceException(String.format("Operand must be BigDecimal, found %s(%s)", operandResult, operandResult.getClass()));
		}

		BigDecimal result = (BigDecimal) operandResult;
		
		// Rounding to the scale happens before the precision check, so the check sees the rounded
		// value with all the digits of its scale; it is normalized afterwards.
		result = result.setScale(scale, RoundingMode.HALF_UP);
		
		// A value whose rounded form needs more digits than the precision fails instead of being
		// truncated.
		if (result.precision() > precision) {
			throw new SourceException(String.format("Arithmetic overflow: %s can't be rounded to scale %d and precision %d", result, scale, precision));
		}
		
		return BigDecimalUtil.normalize(result);
	}

}
