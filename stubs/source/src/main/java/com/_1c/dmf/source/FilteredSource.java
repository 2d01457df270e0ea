package com._1c.dmf.source;

import com._1c.dmf.source.expression.BooleanSourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the rows of a source for which a
 * filter holds.
 */
public final class FilteredSource extends Source {

    private final Source source;
    private final BooleanSourceExpression filter;

    FilteredSource(Source source, BooleanSourceExpression filter) {
        this.source = Preconditions.checkNotNull(source, "source must not be null");
        this.filter = Preconditions.checkNotNull(filter, "filter must not be null");
    }

    public Source getSource() {
        return source;
    }

    public BooleanSourceExpression getFilter() {
        return filter;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        FilteredSource other = (FilteredSource) obj;
        return source.equals(other.source) && filter.equals(other.filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), source, filter);
    }
}
