/*
 * Builds the subtraction function for a binary source expression, choosing one of four nested
 * implementations by the exact value class given to create. The BigDecimal variant supplies only
 * the subtract step to its BigDecimal base class. The Integer, Long and Double variants hand their
 * class to NumericBinarySourceExpressionFunction and compute left minus right in that type.
 */
package com._1c.dmf.internal.sourceframework.expression;

import java.math.BigDecimal;

/**
 * Функция разницы источника
 */
public final class SubtractSourceExpressionFunctions
{
	/**
	 * Never instantiated; only the static factory is used.
	 */
	private SubtractSourceExpressionFunctions()
	{
	}
	
	/**
	 * Создает функцию разницы источника
	 * 
	 * @param clazz тип значений
	 * @param leftFunction функция левой части
	 * @param rightFunction функция правой части
	 * @return разница
	 */
	public static NumericBinarySourceExpressionFunction<?> create(Class<?> clazz, ISourceExpressionFunction leftFunction,
			ISourceExpressionFunction rightFunction)
	{
		// Identity checks mean that only these four exact classes are accepted. Float, BigInteger
		// or int.class reach the IllegalStateException, which carries no message.
		if (clazz == BigDecimal.class)
		{
			return new BigDecimalFunction(leftFunction, rightFunction);
		}
		else if (clazz == Integer.class)
		{
			return new IntegerFunction(leftFunction, rightFunction);
		}
		else if (clazz == Long.class)
		{
			return new LongFunction(leftFunction, rightFunction);
		}
		else if (clazz == Double.class)
		{
			return new DoubleFunction(leftFunction, rightFunction);
		}
		else
		{
			throw new IllegalStateException();
		}
	}

	private static final class BigDecimalFunction extends BigDecimalBinarySourceExpressionFunctionBase
	{
		private BigDecimalFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction)
		{
			super(leftFunction, rightFunction);
		}
		
		@Override
		protected BigDecimal applyBigDecimal(BigDecimal leftResult, BigDecimal rightResult)
		{
			// The result scale is the larger of the two scales: 5 minus 0.25 gives 4.75.
			return leftResult.subtract(rightResult);
		}
	}
	
	private static final class IntegerFunction extends NumericBinarySourceExpressionFunction<Integer>
	{
		private IntegerFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction)
		{
			super(leftFunction, rightFunction, Integer.class);
		}

		@Override
		protected Object apply(Integer leftResult, Integer rightResult)
		{
			// Int subtraction wraps on overflow: Integer.MIN_VALUE minus 1 gives
			// Integer.MAX_VALUE.
			return leftResult - rightResult;
		}
	}
	
	private static final class LongFunction extends NumericBinarySourceExpressionFunction<Long>
	{
		private LongFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction)
		{
			super(leftFunction, rightFunction, Long.class);
		}

		@Override
		protected Object apply(Long leftResult, Long rightResult)
		{
			// Long subtraction wraps the same way at the bounds of the long range.
			return leftResult - rightResult;
		}
	}
	
	private static final class DoubleFunction extends NumericBinarySourceExpressionFunction<Double>
	{
		private DoubleFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction)
		{
			super(leftFunction, rightFunction, Double.class);
		}

		@Override
		protected Object apply(Double leftResult, Double rightResult)
		{
			// Double subtraction keeps binary rounding error: 0.3 minus 0.1 gives
			// 0.19999999999999998.
			return leftResult - rightResult;
		}
	}
}
