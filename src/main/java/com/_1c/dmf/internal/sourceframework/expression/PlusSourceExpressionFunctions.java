/*
 * Builds the addition function for a binary source expression, choosing one of four nested
 * implementations by the exact value class passed to create. The BigDecimal variant supplies only
 * the add step to its BigDecimal base class. The Integer, Long and Double variants pass their
 * class to NumericBinarySourceExpressionFunction and add two values of that type.
 */
package com._1c.dmf.internal.sourceframework.expression;

import java.math.BigDecimal;

/**
 * Функция сложения источника
 */
public final class PlusSourceExpressionFunctions
{
	/**
	 * No instances: the class only holds the static factory.
	 */
	private PlusSourceExpressionFunctions()
	{
	}
	
	/**
	 * Создает функцию сложения источника
	 * 
	 * @param clazz тип значений
	 * @param leftFunction функция левой части
	 * @param rightFunction функция правой части
	 * @return сложение
	 */
	public static NumericBinarySourceExpressionFunction<?> create(Class<?> clazz, ISourceExpressionFunction leftFunction,
			ISourceExpressionFunction rightFunction)
	{
		// Classes are compared by identity, so a primitive class such as int.class, or any type
		// other than these four, falls through to the exception.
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
			// The exception carries no message, so the caller only sees the exception type.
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
			// BigDecimal addition keeps the larger scale of the two operands: 1.5 plus 2.25 gives
			// 3.75.
			return leftResult.add(rightResult);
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
			// Int addition wraps on overflow: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE,
			// boxed back as an Integer.
			return leftResult + rightResult;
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
			return leftResult + rightResult;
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
			// Double addition follows binary floating point: 0.1 plus 0.2 gives
			// 0.30000000000000004.
			return leftResult + rightResult;
		}
	}
}
