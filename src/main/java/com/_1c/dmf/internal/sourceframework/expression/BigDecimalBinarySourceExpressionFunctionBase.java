/*
 * Base for BigDecimal arithmetic on two operands: subclasses compute the raw result in
 * applyBigDecimal, and the final apply passes every result through BigDecimalUtil.normalize, so no
 * subclass can skip that step.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com.e1c.g5rt.utils.common.BigDecimalUtil;

import java.math.BigDecimal;

public abstract class BigDecimalBinarySourceExpressionFunctionBase extends NumericBinarySourceExpressionFunction<BigDecimal> {
	protected BigDecimalBinarySourceExpressionFunctionBase(
			ISourceExpressionFunction leftFunction,
			ISourceExpressionFunction rightFunction) {
		super(leftFunction, rightFunction, BigDecimal.class);
	}

	@Override
	protected final Object apply(BigDecimal leftResult, BigDecimal rightResult) {
		return BigDecimalUtil.normalize(applyBigDecimal(leftResult, rightResult));
	}

	protected abstract BigDecimal applyBigDecimal(BigDecimal leftResult, BigDecimal rightResult);
}
