package com._1c.dmf.source;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the rows of a source ordered by
 * expressions, the first one being the main key.
 */
public final class OrderedSource extends Source {

    private final Source source;
    private final ImmutableList<OrderBy> order;

    OrderedSource(Source source, List<? extends OrderBy> order) {
        this.source = Preconditions.checkNotNull(source, "source must not be null");
        this.order = ImmutableList.copyOf(Preconditions.checkNotNull(order, "order must not be null"));
    }

    public Source getSource() {
        return source;
    }

    public ImmutableList<OrderBy> getOrder() {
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
        OrderedSource other = (OrderedSource) obj;
        return source.equals(other.source) && order.equals(other.order);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), source, order);
    }

    /**
     * The direction of an order.
     */
    public enum Order {
        ASC, DESC
    }

    /**
     * An ordering expression with its direction.
     */
    public static final class OrderBy {

        private final SourceExpression column;
        private final Order order;

        OrderBy(SourceExpression column, Order order) {
            this.column = Preconditions.checkNotNull(column, "column must not be null");
            this.order = Preconditions.checkNotNull(order, "order must not be null");
        }

        public SourceExpression getColumn() {
            return column;
        }

        public Order getOrder() {
            return order;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof OrderBy)) {
                return false;
            }
            OrderBy other = (OrderBy) obj;
            return column.equals(other.column) && order.equals(other.order);
        }

        @Override
        public int hashCode() {
            return Objects.hash(column, order);
        }
    }
}
