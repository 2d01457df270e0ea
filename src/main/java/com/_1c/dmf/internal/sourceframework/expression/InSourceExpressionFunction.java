/*
 * Evaluates IN against a list of per-row expressions with three-valued logic. It returns true on
 * the first match. It returns null when nothing matched but some item was null, and false
 * otherwise. A null operand yields null at once.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;

import java.util.Arrays;
import java.util.List;

public class InSourceExpressionFunction extends BooleanSourceExpressionFunction
{
    private final ISourceExpressionFunction operandFunction;

    private final List<ISourceExpressionFunction> expressionFunctions;

    public InSourceExpressionFunction(ISourceExpressionFunction operandFunction,
            List<ISourceExpressionFunction> expressionFunctions)
    {
        super();
        this.operandFunction = operandFunction;
        this.expressionFunctions = expressionFunctions;
    }

    @Override
    @Nullable
    public Boolean apply(IRow row)
    {
        Object operandResult = operandFunction.apply(row);
        if (operandResult == null)
        {
            return null;
        }
        // Starts as false; a null item downgrades it to null, but a later match still returns
        // true. Example: 5 IN (null, 5) gives true; 5 IN (null, 6) gives null.
        Boolean result = Boolean.FALSE;
        // Items are evaluated in order, and those after the first match are never evaluated.
        for (ISourceExpressionFunction function : expressionFunctions)
        {
            Object functionResult = function.apply(row);
            if (functionResult == null)
            {
                result = null;
            }
            else if (operandResult instanceof byte[] && functionResult instanceof byte[])
            {
                if (Arrays.equals((byte[]) operandResult, (byte[]) functionResult))
                {
                    return true;
                }
            }
            else if (operandResult.equals(functionResult))
            {
                return true;
            }
        }
        return result;
    }

}
