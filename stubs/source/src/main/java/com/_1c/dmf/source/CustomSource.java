package com._1c.dmf.source;

import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the rows that a caller-provided
 * connection with the given id returns.
 */
public final class CustomSource extends AliasedSource {

    private final CustomSourceId customSourceId;
    private final OrderedColumns<Class<?>> columns;
    private final ImmutableList<SourceExpression> externalExpressions;
    private final OrderedColumns<SourceExpression> customFilterExpression;
    private final Object customData;

    CustomSource(SourceIdentifier alias,
            CustomSourceId customSourceId,
            OrderedColumns<Class<?>> columns,
            List<? extends SourceExpression> externalExpressions,
            @Nullable OrderedColumns<SourceExpression> customFilterExpression,
            @Nullable Object customData) {
        super(alias);
        this.customSourceId = Preconditions.checkNotNull(customSourceId, "customSourceId must not be null");
        this.columns = Preconditions.checkNotNull(columns, "columns must not be null");
        this.externalExpressions = ImmutableList.copyOf(Preconditions.checkNotNull(externalExpressions,
                "externalExpressions must not be null"));
        this.customFilterExpression = customFilterExpression;
        this.customData = customData;
    }

    public CustomSourceId getCustomSourceId() {
        return customSourceId;
    }

    public OrderedColumns<Class<?>> getColumns() {
        return columns;
    }

    public ImmutableList<SourceExpression> getExternalExpressions() {
        return externalExpressions;
    }

    @Nullable
    public OrderedColumns<SourceExpression> getCustomFilterExpression() {
        return customFilterExpression;
    }

    @Nullable
    public Object getCustomData() {
        return customData;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CustomSource other = (CustomSource) obj;
        return getAlias().equals(other.getAlias())
                && customSourceId.equals(other.customSourceId)
                && columns.equals(other.columns)
                && externalExpressions.equals(other.externalExpressions)
                && Objects.equals(customFilterExpression, other.customFilterExpression)
                && Objects.equals(customData, other.customData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getAlias(), customSourceId, columns, externalExpressions,
                customFilterExpression, customData);
    }
}
