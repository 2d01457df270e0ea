/*
 * Typed adapter for arithmetic. It casts both evaluated operands to clazz and hands them to a
 * typed apply in the subclass. A Class.cast mismatch throws ClassCastException, so operands must
 * already have been converted to T, while null passes through the cast unchanged.
 */
package com._1c.dmf.internal.sourceframework.expression;

public abstract class NumericBinarySourceExpressionFunction<T extends Number> extends BinarySourceExpressionFunction
{
    private final Class<T> clazz;

    protected NumericBinarySourceExpressionFunction(ISourceExpressionFunction leftFunction,
            ISourceExpressionFunction rightFunction, Class<T> clazz)
    {
        super(leftFunction, rightFunction);
        this.clazz = clazz;
    }

    /**
     * Final, so subclasses implement only the typed overload and cannot bypass the cast.
     */
    @Override
    protected final Object apply(Object leftResult, Object rightResult)
    {
        return apply(clazz.cast(leftResult), clazz.cast(rightResult));
    }

    protected abstract Object apply(T leftResult, T rightResult);
}
