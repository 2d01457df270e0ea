/*
 * Reports INTEGER as the result class for extracting a part of a date-time value, whatever the
 * operand or the part requested. Neither the context nor the expression is read to decide it.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.expression.DateTimePartSourceExpression;

final public class DateTimePartTypeGetter implements IExpressionTypeGetter<DateTimePartSourceExpression> {
    @Override
    public ResultClass getType(ITypeGetterContext context, DateTimePartSourceExpression expression) {
        return ResultClass.INTEGER;
    }

    @Override
    public Class<DateTimePartSourceExpression> evaluableType() {
        return DateTimePartSourceExpression.class;
    }
}
