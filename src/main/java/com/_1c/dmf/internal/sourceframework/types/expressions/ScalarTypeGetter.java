/*
 * Types a scalar subquery as the type of the single column its source produces, taking the column
 * list from the context.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.ColumnWithType;
import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.expression.ScalarSourceExpression;
import com.google.common.base.Preconditions;

import java.util.List;

final public class ScalarTypeGetter implements IExpressionTypeGetter<ScalarSourceExpression> {
    @Override
    public ResultClass getType(ITypeGetterContext context, ScalarSourceExpression expression) {
        List<ColumnWithType> sourceTypes = context.getTypes(expression.getSource());
        // A source with zero or several columns cannot act as a scalar. The check fails with
        // IllegalStateException naming the column count and the expression, e.g. "Can't get scalar
        // from 2 columns of ...".
        Preconditions.checkState(sourceTypes.size() == 1, "Can't get scalar from %s columns of %s", sourceTypes.size(), expression);
        return sourceTypes.get(0).getType();
    }

    @Override
    public Class<ScalarSourceExpression> evaluableType() {
        return ScalarSourceExpression.class;
    }
}
