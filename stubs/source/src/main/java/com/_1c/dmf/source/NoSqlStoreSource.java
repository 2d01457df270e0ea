package com._1c.dmf.source;

import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: documents of a NoSQL store, with
 * an optional filter of the store's kind and an order.
 */
abstract class NoSqlStoreSource<F> extends AliasedSource {

    private final NoSqlStoreId noSqlStoreId;
    private final OrderedColumns<ColumnNameAndClass> columns;
    private final F filter;
    private final NoSqlOrderOptions order;

    NoSqlStoreSource(SourceIdentifier alias,
            NoSqlStoreId noSqlStoreId,
            OrderedColumns<ColumnNameAndClass> columns,
            @Nullable F filter,
            @Nullable NoSqlOrderOptions order) {
        super(alias);
        this.noSqlStoreId = Preconditions.checkNotNull(noSqlStoreId, "noSqlStoreId must not be null");
        this.columns = Preconditions.checkNotNull(columns, "columns must not be null");
        this.filter = filter;
        this.order = order;
    }

    public NoSqlStoreId getNoSqlStoreId() {
        return noSqlStoreId;
    }

    public OrderedColumns<ColumnNameAndClass> getColumns() {
        return columns;
    }

    @Nullable
    public F getFilter() {
        return filter;
    }

    @Nullable
    public NoSqlOrderOptions getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        NoSqlStoreSource<?> other = (NoSqlStoreSource<?>) obj;
        return getAlias().equals(other.getAlias())
                && noSqlStoreId.equals(other.noSqlStoreId)
                && columns.equals(other.columns)
                && Objects.equals(filter, other.filter)
                && Objects.equals(order, other.order);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getAlias(), noSqlStoreId, columns, filter, order);
    }
}
