package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.Source;

/**
 * Оптимизатор источников.
 */
public interface ISourceOptimizer
{
    /**
     * Оптимизировать источники.
     *
     * @param source источник для оптимизации
     * @return оптимизированный источник
     */
    Source optimizeSource(Source source);
}
