package com._1c.dmf.source;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the rows of a source after
 * skipping the given number.
 */
public final class SourceWithOffset extends Source {

    private final Source source;
    private final int offset;

    SourceWithOffset(Source source, int offset) {
        this.source = Preconditions.checkNotNull(source, "source must not be null");
        this.offset = offset;
    }

    public Source getSource() {
        return source;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        SourceWithOffset other = (SourceWithOffset) obj;
        return source.equals(other.source) && offset == other.offset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), source, offset);
    }
}
