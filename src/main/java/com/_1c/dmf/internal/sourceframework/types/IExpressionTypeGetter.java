package com._1c.dmf.internal.sourceframework.types;

import com._1c.dmf.common.evaluation.IEvaluator;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceExpression;
import com.e1c.annotations.Nullable;

/**
 * Implementation of this interface gets result class of passed {@link SourceExpression}
 * method:
 * 1. Implementation may call {@code ctx.getType(someExpression)} to get resultClass of expression
 * 2. Return null if resultType can't be found
 *
 * @param <T> type of {@link SourceExpression}
 */

public interface IExpressionTypeGetter<T extends SourceExpression> extends IEvaluator<T> {
    /**
     * Called with the expression already cast to this getter's evaluable type; null means the type
     * is unknown.
     */
    @Nullable ResultType.ResultClass getType(ITypeGetterContext ctx, T expression);
}
