/*
 * Less-or-equal comparison that delegates ordering to CompareHelper and is true when its compare
 * result is zero or negative.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.internal.sourceframework.values.CompareHelper;

public class LteSourceExpressionFunction extends CompareSourceExpressionFunction
{
    public LteSourceExpressionFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction,
            CompareHelper compareHelper)
    {
        super(leftFunction, rightFunction, compareHelper);
    }

    @Override
    protected boolean compare(Object leftResult, Object rightResult)
    {
        // Only the sign of compare matters, so zero counts as equal.
        return compareHelper.compare(leftResult, rightResult) <= 0;
    }
}
