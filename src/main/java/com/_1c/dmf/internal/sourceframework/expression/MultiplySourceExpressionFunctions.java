/*
 * Factory for product functions, chosen by the common numeric class of the operands. Each of
 * BigDecimal, Integer, Long and Double gets a subclass that receives operands already of that
 * class. Any other class throws IllegalStateException.
 */
package com._1c.dmf.internal.sourceframework.expression;

import java.math.BigDecimal;

public final class MultiplySourceExpressionFunctions
{
    private MultiplySourceExpressionFunctions()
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
            return new DoubleFunction(leftFunction, rightFunction);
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
            // BigDecimal multiplication is exact, and the result's scale is the sum of the scales:
            // 1.5 times 2.25 gives 3.375.
            return leftResult.multiply(rightResult);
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
            // Int multiplication wraps silently on overflow, with no widening to Long: 65536 times
            // 65536 gives 0.
            return leftResult * rightResult;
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
            // Long multiplication likewise wraps silently on overflow.
            return leftResult * rightResult;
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
            // Double multiplication follows IEEE 754, so overflow gives Infinity and NaN
            // propagates.
            return leftResult * rightResult;
        }
    }
}
