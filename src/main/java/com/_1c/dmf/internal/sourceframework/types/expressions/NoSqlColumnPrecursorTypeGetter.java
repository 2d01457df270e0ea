/*
 * Types a precursor of a NoSQL column from the column class recorded with its name in the
 * expression, converted to a result class through ResultType. Unlike an ordinary column reference,
 * no source lookup or context call is involved.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.expression.NoSqlColumnPrecursorSourceExpression;

final public class NoSqlColumnPrecursorTypeGetter implements IExpressionTypeGetter<NoSqlColumnPrecursorSourceExpression> {
    @Override
    public ResultClass getType(ITypeGetterContext context, NoSqlColumnPrecursorSourceExpression expression) {
        return ResultType.resultClassFromType(expression.getColumnNameAndClass().getColumnClass());
    }

    @Override
    public Class<NoSqlColumnPrecursorSourceExpression> evaluableType() {
        return NoSqlColumnPrecursorSourceExpression.class;
    }
}
