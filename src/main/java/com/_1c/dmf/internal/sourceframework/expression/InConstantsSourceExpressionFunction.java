/*
 * Evaluates SQL-style IN against a fixed set of constants: the operand is computed per row, a null
 * operand yields null (unknown), and otherwise the result is set membership.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com.e1c.annotations.Nullable;

import java.util.Set;

public class InConstantsSourceExpressionFunction extends BooleanSourceExpressionFunction
{
    private final ISourceExpressionFunction operandFunction;

    private final Set<Object> values;

    public InConstantsSourceExpressionFunction(ISourceExpressionFunction operandFunction, Set<Object> values)
    {
        super();
        this.operandFunction = operandFunction;
        this.values = values;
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

        // Lookup relies on the elements' equals and hashCode, so types must match exactly; for
        // example Integer 1 is not found among Long 1.
        return values.contains(operandResult);
    }

}
