/*
 * Logical NOT with three-valued semantics: true and false swap, and null stays null, so an unknown
 * result is not turned into true.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;

public class NotSourceExpressionFunction extends BooleanSourceExpressionFunction
{

    /**
     * The operand is typed as BooleanSourceExpressionFunction, so its result is already a Boolean
     * and needs no cast.
     */
    private final BooleanSourceExpressionFunction operandFunction;

    public NotSourceExpressionFunction(BooleanSourceExpressionFunction operandFunction)
    {
        super();
        this.operandFunction = operandFunction;
    }

    @Override
    @Nullable
    public Boolean apply(IRow row)
    {
        Boolean result = operandFunction.apply(row);
        if (result == null)
        {
            return null;
        }
        return !result;
    }
}
