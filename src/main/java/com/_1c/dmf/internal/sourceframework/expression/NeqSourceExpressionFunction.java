/*
 * Not-equal comparison defined as the negation of CompareHelper.equals rather than a nonzero
 * compare result.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.internal.sourceframework.values.CompareHelper;

public class NeqSourceExpressionFunction extends CompareSourceExpressionFunction
{
    public NeqSourceExpressionFunction(ISourceExpressionFunction leftFunction, ISourceExpressionFunction rightFunction,
            CompareHelper compareHelper)
    {
        super(leftFunction, rightFunction, compareHelper);
    }

    @Override
    protected boolean compare(Object leftResult, Object rightResult)
    {
        // Uses equals, not compare, so inequality follows CompareHelper's equality rule.
        return !compareHelper.equals(leftResult, rightResult);
    }
}
