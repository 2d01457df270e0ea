package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.sql.SqlExpression;
import com.e1c.annotations.Nullable;

/**
 * Пометчик стобца.
 */
public interface ISqlColumnMarker extends ISqlExpressionMarker
{
    /**
     * Sets the SQL expression this marker reports.
     */
    void setSqlExpression(SqlExpression sqlExpression);

    /**
     * Null when the column has no SQL source.
     */
    void setSqlSource(@Nullable SqlSourceWrapper sqlSource);

    /**
     * @return номер колонки
     */
    int getColumnNumber();

    /**
     * Так как этот маркер использует номер
     * колонки нужно поддержать этот сеттер, для возможности подменить его.
     *
     * @param columns новый номер колонки
     */
    void setColumnNumber(int columns);
}
