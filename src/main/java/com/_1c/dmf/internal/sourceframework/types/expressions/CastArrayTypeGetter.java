/*
 * Types an array cast from the class of its operand: STRING stays STRING, UUID and BYTES become
 * BYTES, an untyped operand gives null, and every other class raises a SourceException naming the
 * operand class and the expression.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.expression.CastArraySourceExpression;

public final class CastArrayTypeGetter implements IExpressionTypeGetter<CastArraySourceExpression> {


    @Override
    public ResultClass getType(final ITypeGetterContext context, final CastArraySourceExpression expression) {
        final ResultClass operandType = context.getType(expression.getOperand());
        if (null == operandType) {
            return null;
        }

        if (operandType == ResultClass.STRING) {
            return ResultClass.STRING;
        }
        // A UUID operand is given the same BYTES class as raw bytes, so both forms produce one
        // result class.
        if (operandType == ResultClass.UUID ||
                operandType == ResultClass.BYTES) {
            return ResultClass.BYTES;
        }
        throw new SourceException("Unsupported cast array type " + operandType + " in " + expression);
    }


    @Override
    public Class<CastArraySourceExpression> evaluableType() {
        return CastArraySourceExpression.class;
    }
}
