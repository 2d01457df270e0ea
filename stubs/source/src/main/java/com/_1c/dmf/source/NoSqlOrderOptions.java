package com._1c.dmf.source;

import com.e1c.annotations.Nullable;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the order and paging a NoSQL
 * store applies: a property to order by (none: no order), its direction, rows to skip and the
 * row limit (-1: none).
 */
public final class NoSqlOrderOptions {

    @Nullable
    private final String property;
    private final boolean ascending;
    private final int skip;
    private final int limit;

    private NoSqlOrderOptions(@Nullable String property, boolean ascending, int skip, int limit) {
        this.property = property;
        this.ascending = ascending;
        this.skip = skip;
        this.limit = limit;
    }

    public static NoSqlOrderOptions orderOptions(@Nullable String property, boolean ascending, int skip, int limit) {
        return new NoSqlOrderOptions(property, ascending, skip, limit);
    }

    @Nullable
    public String getProperty() {
        return property;
    }

    public boolean isAscending() {
        return ascending;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NoSqlOrderOptions)) {
            return false;
        }
        NoSqlOrderOptions other = (NoSqlOrderOptions) obj;
        return Objects.equals(property, other.property) && ascending == other.ascending && skip == other.skip
                && limit == other.limit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(property, ascending, skip, limit);
    }
}
