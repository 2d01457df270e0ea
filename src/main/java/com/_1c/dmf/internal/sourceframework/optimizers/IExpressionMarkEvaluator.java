package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.common.evaluation.IEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.SourceExpression;

import java8.util.stream.Stream;

/**
 * Обработчик для выражения для пометки.
 *
 * @param <SE> тип выражения
 */
public interface IExpressionMarkEvaluator<SE extends SourceExpression> extends IEvaluator<SE>
{
    /**
     * Returns the expression, marked for SQL where the visitor allows it.
     */
    SourceExpression tryToMark(MarkVisitor visitor, SE expression);

    /**
     * Получить поддерживаемые функциями СУБД.
     *
     * @return {@link Stream} с типами СУБД
     */
    Stream<DatabaseType> supportedDbTypes();
}
