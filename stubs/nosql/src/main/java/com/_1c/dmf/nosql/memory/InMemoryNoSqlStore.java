package com._1c.dmf.nosql.memory;

import com._1c.dmf.nosql.INoSqlDocument;
import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.nosql.NoSqlStoreType;
import com._1c.dmf.nosql.OrderOptions;
import com._1c.dmf.nosql.expression.INoSqlExpression;
import com._1c.dmf.nosql.internal.Values;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the module com._1c.dmf.nosql, which can't be had: a NoSQL store that keeps its
 * documents in memory. Each saved map is copied. A query evaluates the filter on every document,
 * sorts the matches by the order property (stable: equal values keep the order they were saved
 * in; a missing property sorts as the smallest value), then skips and limits; the documents found
 * are fixed when the query runs.
 */
public final class InMemoryNoSqlStore implements INoSqlStore {

    private final List<Map<String, Object>> documents = Lists.newArrayList();

    public InMemoryNoSqlStore() {
    }

    @Override
    public void save(Map<String, Object> documentData) {
        Preconditions.checkNotNull(documentData, "documentData must not be null");
        documents.add(Collections.unmodifiableMap(new HashMap<>(documentData)));
    }

    @Override
    public void save(List<Map<String, Object>> documentData) {
        Preconditions.checkNotNull(documentData, "documentData must not be null");
        for (Map<String, Object> document : documentData)
            save(document);
    }

    @Override
    public void clear() {
        documents.clear();
    }

    @Override
    public INoSqlDocumentIterator executeQuery(@Nullable INoSqlExpression filter, @Nullable OrderOptions orderOptions) {
        List<INoSqlDocument> found = Lists.newArrayList();
        for (Map<String, Object> data : documents) {
            INoSqlDocument document = data::get;
            if (filter == null || filter.matches(document))
                found.add(document);
        }
        if (orderOptions != null) {
            String property = orderOptions.getProperty();
            if (property != null) {
                Comparator<INoSqlDocument> comparator = (left, right) -> Values.orderCompare(
                    left.getProperty(property), right.getProperty(property), orderOptions.isCaseSensitive());
                found.sort(orderOptions.isAscending() ? comparator : comparator.reversed());
            }
            int from = Math.min(Math.max(orderOptions.getSkip(), 0), found.size());
            int to = orderOptions.getLimit() < 0 ? found.size()
                : (int)Math.min((long)from + orderOptions.getLimit(), found.size());
            found = found.subList(from, to);
        }
        Iterator<INoSqlDocument> iterator = found.iterator();
        return new INoSqlDocumentIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public INoSqlDocument next() {
                return iterator.next();
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Drops every document.
     */
    @Override
    public void close() {
        documents.clear();
    }

    @Override
    public NoSqlStoreType getType() {
        return NoSqlStoreType.OTHER;
    }
}
