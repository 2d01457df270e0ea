/*
 * Takes the class of an explicit cast from the target class stored on the expression, converting
 * it with ResultType.resultClassFromType; the operand is never typed, so the result does not
 * depend on what is being cast.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.expression.CastSourceExpression;

public final class CastTypeGetter implements IExpressionTypeGetter<CastSourceExpression> {

    @Override
    public ResultClass getType(final ITypeGetterContext context, final CastSourceExpression expression) {
        return ResultType.resultClassFromType(expression.getClassToCast());
    }

    @Override
    public Class<CastSourceExpression> evaluableType() {
        return CastSourceExpression.class;
    }
}
