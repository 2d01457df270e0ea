package com._1c.dmf.nosql;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the module com._1c.dmf.nosql, which can't be had: how a query orders and pages the
 * documents it found. Documents are ordered by one property (when it is not null), then
 * {@code skip} of them are dropped, then at most {@code limit} are given ({@code limit < 0}: no
 * limit).
 */
public final class OrderOptions {

    private final String property;
    private final boolean ascending;
    private final boolean caseSensitive;
    private final int skip;
    private final int limit;

    /**
     * @param property the property to order by; null to page without ordering
     * @param ascending ascending (true) or descending order
     * @param caseSensitive whether string values are ordered with case (true) or ignoring it
     * @param skip how many ordered documents to drop
     * @param limit how many documents at most to give; negative for all
     */
    public OrderOptions(@Nullable String property, boolean ascending, boolean caseSensitive, int skip, int limit) {
        this.property = property;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
        this.skip = skip;
        this.limit = limit;
    }

    @Nullable
    public String getProperty() {
        return property;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public int getSkip() {
        return skip;
    }

    public int getLimit() {
        return limit;
    }
}
