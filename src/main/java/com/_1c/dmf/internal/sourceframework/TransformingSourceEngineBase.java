package com._1c.dmf.internal.sourceframework;

import com.google.common.base.Preconditions;

/**
 * Базовый класс для источников, выполняющих преобразование потока строк другого источника.
 */
abstract class TransformingSourceEngineBase implements ISourceEngine {

    /**
     * Исходный источник данных.
     */
    protected final ISourceEngine baseSourceEngine;

    /**
     * Конструктор.
     *
     * @param baseSourceEngine Исходный источник данных.
     */
    protected TransformingSourceEngineBase(ISourceEngine baseSourceEngine) {
        // The message names "source" while the parameter is baseSourceEngine.
        Preconditions.checkNotNull(baseSourceEngine, "source must not be null");

        this.baseSourceEngine = baseSourceEngine;
    }
}
