/*
 * Gives a guarded value the same result class as the value it wraps, resolved through the context.
 * The guard adds nothing to typing, and an unknown inner type is returned as null unchanged.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.expression.GuardedValueSourceExpression;

/**
 * {@link IExpressionTypeGetter} для {@link GuardedValueSourceExpression}
 */
public class GuardedValueTypeGetter implements IExpressionTypeGetter<GuardedValueSourceExpression> {
    @Override
    public Class<GuardedValueSourceExpression> evaluableType() {
        return GuardedValueSourceExpression.class;
    }

    @Override
    public ResultClass getType(ITypeGetterContext context, GuardedValueSourceExpression expression) {
        return context.getType(expression.getValue());
    }
}
