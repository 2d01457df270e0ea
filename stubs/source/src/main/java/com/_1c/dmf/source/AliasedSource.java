package com._1c.dmf.source;

import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a source whose columns are
 * referred to through its alias.
 */
public abstract class AliasedSource extends Source {

    private final SourceIdentifier alias;

    protected AliasedSource(SourceIdentifier alias) {
        this.alias = Preconditions.checkNotNull(alias, "alias must not be null");
    }

    public SourceIdentifier getAlias() {
        return alias;
    }
}
