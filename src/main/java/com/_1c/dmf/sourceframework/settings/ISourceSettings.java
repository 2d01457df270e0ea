package com._1c.dmf.sourceframework.settings;

import com._1c.dmf.source.SourceExpression;

import java.text.Collator;
import java.util.Set;

/**
 * Настройки источника данных.
 */
public interface ISourceSettings {

    /**
     * Выполнять полную оптимизацию.
     * 
     * @return {@code true} если выполнять полную оптимизацию.
     */
    boolean fullOptimization();

    /**
     * Получить Collator для сортировки строк.
     * 
     * @return Collator для сортировки строк.
     */
    Collator getCollator();

    /**
     * Получить список классов, которые запрещено использовать в sql.
     * 
     * @return список классов, которые запрещено использовать в sql.
     */
    Set<Class<? extends SourceExpression>> getProhibitedSql();
}
