/*
 * Shared logic for min and max over two evaluated operands. It compares them as numbers or as
 * strings, and a subclass then picks left or right through objectIndexToReturn. Mixing a number
 * with a string, or using any other types, throws SourceException.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.SourceException;

import java.math.BigDecimal;

public abstract class MinMaxSourceExpressionFunctionBase extends BinarySourceExpressionFunction
{
    protected MinMaxSourceExpressionFunctionBase(ISourceExpressionFunction leftFunction,
            ISourceExpressionFunction rightFunction)
    {
        super(leftFunction, rightFunction);
    }

    /** Return index of object that should be returned. L - 0, R - 1 */
    protected abstract int objectIndexToReturn(double compareResult);

    @Override
    protected Object apply(Object leftResult, Object rightResult)
    {
        // A double holds both compareTo signs and raw numeric differences, since subclasses look
        // only at the sign.
        double compareResult;
        if (leftResult instanceof Number && rightResult instanceof Number)
        {
            // If either side is BigDecimal, the other side is converted with doubleValue and
            // BigDecimal.valueOf, and the converted value is what gets returned. Example: Max of
            // Integer 3 and BigDecimal 2 returns BigDecimal 3.0.
            if (leftResult instanceof BigDecimal || rightResult instanceof BigDecimal)
            {
                if (!(leftResult instanceof BigDecimal))
                {
                    leftResult = BigDecimal.valueOf(((Number) leftResult).doubleValue());
                }
                if (!(rightResult instanceof BigDecimal))
                {
                    rightResult = BigDecimal.valueOf(((Number) rightResult).doubleValue());
                }
                compareResult = ((BigDecimal) leftResult).compareTo((BigDecimal) rightResult);
            }
            else
            {
                Number leftValue = (Number) leftResult;
                Number rightValue = (Number) rightResult;
                // Other numeric pairs, such as Integer with Long, compare by double difference and
                // return the original object; Integer 2 against Long 5 gives -3.0.
                compareResult = leftValue.doubleValue() - rightValue.doubleValue();
            }
        }
        else if (leftResult instanceof String && rightResult instanceof String)
        {
            // String comparison is lexicographic by UTF-16 code units and case-sensitive, so "B"
            // sorts before "a".
            compareResult = ((String) leftResult).compareTo((String) rightResult);
        }
        else
        {
            throw new SourceException(
                    String.format("Could not compare types %s and %s", leftResult.getClass(), rightResult.getClass()));
        }
        if (objectIndexToReturn(compareResult) == 0)
        {
            return leftResult;
        }
        return rightResult;

    }

}
