package com._1c.dmf.source;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: named expressions over the rows
 * of a source.
 */
public final class ProjectionSource extends AliasedSource {

    private final Source source;
    private final OrderedColumns<SourceExpression> columns;

    ProjectionSource(SourceIdentifier alias, Source source, OrderedColumns<SourceExpression> columns) {
        super(alias);
        this.source = Preconditions.checkNotNull(source, "source must not be null");
        this.columns = Preconditions.checkNotNull(columns, "columns must not be null");
    }

    public Source getSource() {
        return source;
    }

    public OrderedColumns<SourceExpression> getColumns() {
        return columns;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ProjectionSource other = (ProjectionSource) obj;
        return getAlias().equals(other.getAlias()) && source.equals(other.source) && columns.equals(other.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getAlias(), source, columns);
    }
}
