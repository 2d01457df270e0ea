/*
 * Types the five binary arithmetic operators with one shared rule. A prebuilt list holds one
 * getter per operator class; each types both operands through the context and, when both are
 * known, passes their Java classes to the implicit numeric cast helper and maps the class it
 * returns back to a ResultClass. Division and modulo follow exactly the same rule as addition.
 */
package com._1c.dmf.internal.sourceframework.types.expressions;

import com._1c.dmf.internal.sourceframework.expression.ImplicitNumericCastHelper;
import com._1c.dmf.internal.sourceframework.types.IExpressionTypeGetter;
import com._1c.dmf.internal.sourceframework.types.ITypeGetterContext;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.BinarySourceExpression;
import com._1c.dmf.source.expression.DivideSourceExpression;
import com._1c.dmf.source.expression.ModuloSourceExpression;
import com._1c.dmf.source.expression.MultiplySourceExpression;
import com._1c.dmf.source.expression.PlusSourceExpression;
import com._1c.dmf.source.expression.SubtractSourceExpression;
import com.google.common.collect.ImmutableList;

import java8.util.stream.RefStreams;

public final class ArithmeticExpressionTypeGetter<T extends BinarySourceExpression> implements
        IExpressionTypeGetter<T> {
    /**
     * Built once at class load with one entry per operator class; since the constructor is
     * private, this list is the only source of instances.
     */
    public static final ImmutableList<ArithmeticExpressionTypeGetter<? extends SourceExpression>> EXPRESSIONS =
            ImmutableList.copyOf(RefStreams.of(
                    PlusSourceExpression.class,
                    SubtractSourceExpression.class,
                    DivideSourceExpression.class,
                    ModuloSourceExpression.class,
                    MultiplySourceExpression.class).map(ArithmeticExpressionTypeGetter::new).iterator());
    private final Class<T> clazz;

    private ArithmeticExpressionTypeGetter(final Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public ResultClass getType(final ITypeGetterContext context, final T expression) {
        final ResultClass left = context.getType(expression.getLeftExpression());
        final ResultClass right = context.getType(expression.getRightExpression());

        // If either operand is untyped the whole expression is untyped; both operands are typed
        // first, so an error in the right operand surfaces even when the left one is null.
        if (null == left || null == right) {
            return null;
        }
        // Each operand class becomes a Java class for the helper, and the class the helper picks
        // is mapped back; the numeric promotion rule itself lives in ImplicitNumericCastHelper.
        return ResultType.resultClassFromType(
                ImplicitNumericCastHelper.getResultType(left.toClass(),
                        right.toClass()));
    }


    @Override
    public Class<T> evaluableType() {
        return this.clazz;
    }

}
