/*
 * Types min and max expressions from their two operands, resolved through the context. An unknown
 * side defers to the other, equal types pass through, and differing types are combined by the
 * implicit numeric cast rules. One instance per supported expression class is exposed through
 * EXPRESSIONS.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.expression.ImplicitNumericCastHelper;
import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.expression.BinarySourceExpression;
import com._1c.dmf.source.expression.MaxSourceExpression;
import com._1c.dmf.source.expression.MinSourceExpression;
import com.google.common.collect.ImmutableList;

import java8.util.stream.RefStreams;

final public class MinMaxTypeGetter<T extends BinarySourceExpression> implements IExpressionTypeGetter<T> {
    private final Class<T> clazz;

    /**
     * Holds two getters, one for MinSourceExpression and one for MaxSourceExpression. Because the
     * constructor is private, these are the only instances.
     */
    public static final ImmutableList<MinMaxTypeGetter<? extends BinarySourceExpression>> EXPRESSIONS =
        ImmutableList.copyOf(RefStreams.of(MinSourceExpression.class, MaxSourceExpression.class)
                .map(MinMaxTypeGetter::new).iterator());

    private MinMaxTypeGetter(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public ResultClass getType(ITypeGetterContext context, T expression) {
        ResultClass leftType = context.getType(expression.getLeftExpression());
        ResultClass rightType = context.getType(expression.getRightExpression());
        // With a null-typed side the other side's type wins; if both are null, the result is null.
        if (leftType == null) {
            return rightType;
        }
        if (rightType == null) {
            return leftType;
        }
        if (leftType == rightType) {
            return leftType;
        }
        // Mixed types, e.g. INTEGER and LONG, are turned into Java classes, combined by
        // ImplicitNumericCastHelper, and mapped back to a result class.
        return ResultType.resultClassFromType(ImplicitNumericCastHelper.getResultType(leftType.toClass(), rightType
                .toClass()));
    }

    @Override
    public Class<T> evaluableType() {
        return clazz;
    }
}
