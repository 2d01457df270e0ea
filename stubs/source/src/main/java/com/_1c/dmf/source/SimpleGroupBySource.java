package com._1c.dmf.source;

import com._1c.dmf.source.expression.BooleanSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: named aggregates and grouping
 * columns over a source, with an optional HAVING condition.
 */
public final class SimpleGroupBySource extends AliasedSource {

    private final Source source;
    private final OrderedColumns<SourceAggregateFunction> columns;
    private final OrderedColumns<SourceExpression> groupByColumns;
    private final BooleanSourceExpression having;

    SimpleGroupBySource(SourceIdentifier alias,
            Source source,
            OrderedColumns<SourceAggregateFunction> columns,
            OrderedColumns<SourceExpression> groupByColumns,
            @Nullable BooleanSourceExpression having) {
        super(alias);
        this.source = Preconditions.checkNotNull(source, "source must not be null");
        this.columns = Preconditions.checkNotNull(columns, "columns must not be null");
        this.groupByColumns = Preconditions.checkNotNull(groupByColumns, "groupByColumns must not be null");
        this.having = having;
    }

    public Source getSource() {
        return source;
    }

    public OrderedColumns<SourceAggregateFunction> getColumns() {
        return columns;
    }

    public OrderedColumns<SourceExpression> getGroupByColumns() {
        return groupByColumns;
    }

    @Nullable
    public BooleanSourceExpression getHaving() {
        return having;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        SimpleGroupBySource other = (SimpleGroupBySource) obj;
        return getAlias().equals(other.getAlias())
                && source.equals(other.source)
                && columns.equals(other.columns)
                && groupByColumns.equals(other.groupByColumns)
                && Objects.equals(having, other.having);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getAlias(), source, columns, groupByColumns, having);
    }
}
