/*
 * Tests whether the operand evaluates to null, giving true or false; unlike most predicates here,
 * it never returns null itself.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;

public class IsNullSourceExpressionFunction extends BooleanSourceExpressionFunction
{

    private final ISourceExpressionFunction operandFunction;

    public IsNullSourceExpressionFunction(ISourceExpressionFunction operandFunction)
    {
        super();
        this.operandFunction = operandFunction;
    }

    @Override
    @Nullable
    public Boolean apply(IRow row)
    {
        // The operand is evaluated exactly once per call.
        return operandFunction.apply(row) == null;
    }

}
