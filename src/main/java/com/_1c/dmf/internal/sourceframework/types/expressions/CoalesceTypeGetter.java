/*
 * Types a two-argument coalesce: both arguments are typed through the context, a null class on
 * either side defers to the other, and two known classes must be identical or a SourceException is
 * raised.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.expression.CoalesceSourceExpression;

public final class CoalesceTypeGetter implements IExpressionTypeGetter<CoalesceSourceExpression> {


    @Override
    public ResultClass getType(final ITypeGetterContext context, final CoalesceSourceExpression expression) {
        final ResultClass expressionType = context.getType(expression.getExpression());
        final ResultClass ifNullType = context.getType(expression.getIfNullExpression());

        // Both arguments are typed before either check, so an error in the fallback surfaces even
        // when the main one is typed; if both are untyped the result is null.
        if (expressionType == null) {
            return ifNullType;
        }

        if (ifNullType == null) {
            return expressionType;
        }

        // No widening is tried: INTEGER with LONG throws here, whereas the arithmetic getter would
        // promote the pair.
        if (expressionType != ifNullType) {
            throw new SourceException("Conflicting types " + expressionType + " and " + ifNullType + " in " + expression);
        }
        return expressionType;
    }

    @Override
    public Class<CoalesceSourceExpression> evaluableType() {
        return CoalesceSourceExpression.class;
    }
}
