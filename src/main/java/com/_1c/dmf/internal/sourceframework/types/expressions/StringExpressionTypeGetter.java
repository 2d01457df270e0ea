/*
 * Reports STRING as the result class for five string-producing expressions: right pad, left pad,
 * right trim, lowercase and substring. One generic class serves all of them, parameterized by the
 * expression class it handles, and the operands are never examined.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.LeftPadSourceExpression;
import com._1c.dmf.source.expression.RightPadSourceExpression;
import com._1c.dmf.source.expression.RightTrimSourceExpression;
import com._1c.dmf.source.expression.SubstringSourceExpression;
import com._1c.dmf.source.expression.ToLowerSourceExpression;
import com.google.common.collect.ImmutableList;

import java8.util.stream.RefStreams;

final public class StringExpressionTypeGetter<T extends SourceExpression> implements IExpressionTypeGetter<T> {
    /**
     * The expression class this instance handles, returned as is by evaluableType.
     */
    private final Class<T> evaluableType;

    /**
     * The only instances, one per listed class, since the constructor is private. A new string
     * function whose result is always STRING can be covered by adding its class to this list.
     */
    public static final ImmutableList<StringExpressionTypeGetter<? extends SourceExpression>> EXPRESSIONS =
        ImmutableList.copyOf(RefStreams.of(
                RightPadSourceExpression.class,
                LeftPadSourceExpression.class,
                RightTrimSourceExpression.class,
                ToLowerSourceExpression.class,
                SubstringSourceExpression.class).map(StringExpressionTypeGetter::new).iterator());

    private StringExpressionTypeGetter(Class<T> evaluableType) {
        this.evaluableType = evaluableType;
    }

    @Override
    public ResultClass getType(ITypeGetterContext context, T expression) {
        return ResultClass.STRING;
    }

    @Override
    public Class<T> evaluableType() {
        return evaluableType;
    }
}
