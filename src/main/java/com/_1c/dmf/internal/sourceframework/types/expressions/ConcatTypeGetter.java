/*
 * Infers the type of a concatenation from the types of its two operands, which the context
 * resolves recursively. It rejects operands of mismatched or non-string-like classes.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.expression.ConcatSourceExpression;

final public class ConcatTypeGetter implements IExpressionTypeGetter<ConcatSourceExpression> {
    @Override
    public ResultClass getType(ITypeGetterContext context, ConcatSourceExpression expression) {
        ResultClass leftType = context.getType(expression.getLeftExpression());
        ResultClass rightType = context.getType(expression.getRightExpression());
        // An operand whose type is unknown (null) makes the whole result unknown instead of
        // raising an error.
        if (leftType == null || rightType == null) {
            return null;
        }
        // Both sides must share one class, either STRING or BYTES. STRING with BYTES, or two LONG
        // operands, throw SourceException naming both types.
        if (leftType != rightType || (leftType != ResultClass.STRING && leftType != ResultClass.BYTES)) {
            throw new SourceException("Attempt to concat " + leftType + " and " + rightType);
        }
        return leftType;
    }

    @Override
    public Class<ConcatSourceExpression> evaluableType() {
        return ConcatSourceExpression.class;
    }
}
