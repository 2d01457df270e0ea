/*
 * Factory for remainder functions, chosen by the common numeric class of the operands. BigDecimal,
 * Integer and Long each get a subclass that receives operands already of that class. Double is
 * rejected with SourceException, and any other class throws IllegalStateException.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.SourceException;

import java.math.BigDecimal;

public final class ModuloSourceExpressionFunctions
{
    private ModuloSourceExpressionFunctions()
    {
    }

    public static NumericBinarySourceExpressionFunction<?> create(Class<?> clazz, ISourceExpressionFunction leftFunction,
            ISourceExpressionFunction rightFunction)
    {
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
            // Double is refused explicitly rather than computed with floating-point remainder.
            throw new SourceException("Can't perform modulo operation for double");
        }
        // Reached for any class other than the four numeric types.
        throw new IllegalStateException();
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
            // The sign of the remainder follows the dividend, so -7 rem 3 gives -1; a zero divisor
            // throws ArithmeticException.
            return leftResult.remainder(rightResult);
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
            // Java % also takes the dividend's sign, so -7 % 3 gives -1; a divisor of 0 throws
            // ArithmeticException.
            return leftResult % rightResult;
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
            // Same rules as the Integer case; Long.MIN_VALUE % -1 gives 0.
            return leftResult % rightResult;
        }
    }
}
