/*
 * Types a compose expression from the Java class it declares as its result, converted to a result
 * class by ResultType. The operands are not inspected and the context is not used.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.expression.ComposeSourceExpression;

final public class ComposeTypeGetter implements IExpressionTypeGetter<ComposeSourceExpression> {
    @Override
    public ResultClass getType(ITypeGetterContext context, ComposeSourceExpression expression) {
        return ResultType.resultClassFromType(expression.getResultClass());
    }

    @Override
    public Class<ComposeSourceExpression> evaluableType() {
        return ComposeSourceExpression.class;
    }
}
