/*
 * Factory for division functions, choosing an implementation by operand class: BigDecimal,
 * Integer, Long or Double, with any other class getting IllegalStateException. The integer
 * variants truncate toward zero, while the Double variant follows floating-point rules.
 */
package com._1c.dmf.internal.sourceframework.expression;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class DivideSourceExpressionFunctions {
	
	private DivideSourceExpressionFunctions() {
	}
	
	/**
	 * Exact class identity is compared, so a subclass of BigDecimal falls through to the
	 * exception.
	 */
	public static NumericBinarySourceExpressionFunction<?> create(Class<?> clazz, ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction) {
		if (clazz == BigDecimal.class) {
			return new BigDecimalFunction(leftFunction, rightFunction);
		} else if (clazz == Integer.class) {
			return new IntegerFunction(leftFunction, rightFunction);
		} else if (clazz == Long.class) {
			return new LongFunction(leftFunction, rightFunction);
		} else if (clazz == Double.class) {
			return new DoubleFunction(leftFunction, rightFunction);
		} else {
			throw new IllegalStateException();
		}
	}
	
	private final static class BigDecimalFunction extends BigDecimalBinarySourceExpressionFunctionBase {
		
		private BigDecimalFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction) 	{
			super(leftFunction, rightFunction);
		}
		
		@Override
		protected BigDecimal applyBigDecimal(BigDecimal leftResult, BigDecimal rightResult) {
			// The result scale is the larger of 6 and left scale plus right precision plus 1, plus
			// two more digits, rounded half-up. For 1/3: scale 0 and precision 1 give max(6, 2) +
			// 2 = 8, so 0.33333333. A zero divisor throws ArithmeticException.
			return leftResult.divide(rightResult, Math.max(6, leftResult.scale() + rightResult.precision() + 1) + 2, RoundingMode.HALF_UP);
		}
	}
	
	private final static class IntegerFunction extends NumericBinarySourceExpressionFunction<Integer> {
		
		private IntegerFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction) 	{
			super(leftFunction, rightFunction, Integer.class);
		}
		
		@Override
		protected Object apply(Integer leftResult, Integer rightResult) {
			// Integer division truncates toward zero, so 7/2 is 3, and a zero divisor throws
			// ArithmeticException.
			return leftResult / rightResult;
		}}
	
	private final static class LongFunction extends NumericBinarySourceExpressionFunction<Long> {
		
		private LongFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction) 	{
			super(leftFunction, rightFunction, Long.class);
		}
		
		@Override
		protected Object apply(Long leftResult, Long rightResult) {
			return leftResult / rightResult;
		}
	}	

	private final static class DoubleFunction extends NumericBinarySourceExpressionFunction<Double> {
		
		private DoubleFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction) 	{
			super(leftFunction, rightFunction, Double.class);
		}
		
		@Override
		protected Object apply(Double leftResult, Double rightResult) {
			// Division by zero gives infinity or NaN, not an exception.
			return leftResult / rightResult;
		}
	}
}
