package com._1c.dmf.source;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: at most the given number of rows
 * of a source.
 */
public final class LimitedSource extends Source {

    private final Source source;
    private final int limit;

    LimitedSource(Source source, int limit) {
        this.source = Preconditions.checkNotNull(source, "source must not be null");
        this.limit = limit;
    }

    public Source getSource() {
        return source;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        LimitedSource other = (LimitedSource) obj;
        return source.equals(other.source) && limit == other.limit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), source, limit);
    }
}
