package com._1c.dmf.source;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the rows of all given sources
 * (UNION ALL, or UNION when not all).
 */
public final class UnionSource extends AliasedSource {

    private final boolean all;
    private final ImmutableList<Source> sources;

    UnionSource(SourceIdentifier alias, boolean all, List<? extends Source> sources) {
        super(alias);
        this.all = all;
        this.sources = ImmutableList.copyOf(Preconditions.checkNotNull(sources, "sources must not be null"));
    }

    public boolean isAll() {
        return all;
    }

    public ImmutableList<Source> getSources() {
        return sources;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        UnionSource other = (UnionSource) obj;
        return getAlias().equals(other.getAlias()) && all == other.all && sources.equals(other.sources);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getAlias(), all, sources);
    }
}
