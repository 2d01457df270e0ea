package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com.e1c.annotations.Nullable;

/**
 * Маркер для выражений {@link SourceExpression}, которые исчерпали свои возможности к погружению.
 */
public interface ISqlExpressionMarker
{
    /**
     * @return соответсвующее sql выражение
     */
    SqlExpression getSqlExpression();

    /**
     * @return тип результирующей колонки
     */
    ResultType getResultType();

    /**
     * @return {@link SqlSourceWrapper} из которого получены данные
     */
    @Nullable
    SqlSourceWrapper getSqlSource();

    /**
     * Returns the original source expression this marker stands for.
     */
    SourceExpression getSourceExpression();

    /**
     * Задать исходное Source выражение
     *
     * @param sourceExpression выражение
     */
    void setSourceExpression(SourceExpression sourceExpression);
}
