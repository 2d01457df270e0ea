/*
 * Maximum of two values: it keeps the left operand only when it compares strictly greater, so a
 * tie returns the right one.
 */
package com._1c.dmf.internal.sourceframework.expression;

public class MaxSourceExpressionFunction extends MinMaxSourceExpressionFunctionBase
{
    public MaxSourceExpressionFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction)
    {
        super(leftFunction, rightFunction);
    }

    @Override
    protected int objectIndexToReturn(double compareResult)
    {
        if (compareResult > 0)
        {
            return 0;
        }
        return 1;
    }
}
