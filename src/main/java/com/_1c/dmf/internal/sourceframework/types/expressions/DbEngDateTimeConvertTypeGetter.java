/*
 * Chooses the result class of a database-engine date-time conversion from its conversion kind
 * alone. The operand's type is never resolved, so the context is unused, and each of the three
 * known kinds maps to exactly one class.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.expression.DbEngDateTimeConvertSourceExpression;

final public class DbEngDateTimeConvertTypeGetter implements IExpressionTypeGetter<DbEngDateTimeConvertSourceExpression> {
    @Override
    public ResultClass getType(ITypeGetterContext context, DbEngDateTimeConvertSourceExpression expression) {
        switch (expression.getConversionType()) {
            case DECIMAL_AS_TIME:
                return ResultClass.LOCAL_TIME;
            case DATE_TIME_AS_DECIMAL:
                return ResultClass.BIG_DECIMAL;
            case DECIMAL_AS_DATE_TIME:
                return ResultClass.LOCAL_DATE_TIME;
        }
        // Reached only for a conversion kind outside the three handled cases, which fails with
        // IllegalStateException rather than returning an unknown type.
        throw new IllegalStateException();
    }

    @Override
    public Class<DbEngDateTimeConvertSourceExpression> evaluableType() {
        return DbEngDateTimeConvertSourceExpression.class;
    }
}
