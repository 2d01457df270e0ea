package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.SourceIdentifier;

import java.util.Map;

/**
 * Объект, который зависит от списка источников.
 */
public interface IAliasToSourceDependent
{
    /**
     * Задать список источников.
     *
     * @param aliasToSource источники
     */
    void setAliasToSource(Map<SourceIdentifier, SqlSourceWrapper> aliasToSource);
}
