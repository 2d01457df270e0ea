package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: one item of ORDER BY.
 */
public final class OrderItem {

    private final SqlExpression item;
    private final SortOrder sortOrder;

    OrderItem(SqlExpression item, SortOrder sortOrder) {
        this.item = Preconditions.checkNotNull(item, "item must not be null");
        this.sortOrder = Preconditions.checkNotNull(sortOrder, "sortOrder must not be null");
    }

    public SqlExpression getItem() {
        return item;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrderItem && item.equals(((OrderItem) o).item) && sortOrder == ((OrderItem) o).sortOrder;
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, sortOrder);
    }

    @Override
    public String toString() {
        return item + " " + sortOrder;
    }
}
