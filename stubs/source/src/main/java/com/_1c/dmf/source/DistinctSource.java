package com._1c.dmf.source;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the distinct rows of a source.
 */
public final class DistinctSource extends Source {

    private final Source source;

    DistinctSource(Source source) {
        this.source = Preconditions.checkNotNull(source, "source must not be null");
    }

    public Source getSource() {
        return source;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        DistinctSource other = (DistinctSource) obj;
        return source.equals(other.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), source);
    }
}
