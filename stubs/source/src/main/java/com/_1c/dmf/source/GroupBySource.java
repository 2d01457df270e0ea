package com._1c.dmf.source;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a source grouped by expressions;
 * aggregates over it are evaluated per group.
 */
public final class GroupBySource extends Source {

    private final Source source;
    private final ImmutableList<SourceExpression> groupByColumns;

    GroupBySource(Source source, List<? extends SourceExpression> groupByColumns) {
        this.source = Preconditions.checkNotNull(source, "source must not be null");
        this.groupByColumns = ImmutableList.copyOf(Preconditions.checkNotNull(groupByColumns,
                "groupByColumns must not be null"));
    }

    public Source getSource() {
        return source;
    }

    public ImmutableList<SourceExpression> getGroupByColumns() {
        return groupByColumns;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        GroupBySource other = (GroupBySource) obj;
        return source.equals(other.source) && groupByColumns.equals(other.groupByColumns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), source, groupByColumns);
    }
}
