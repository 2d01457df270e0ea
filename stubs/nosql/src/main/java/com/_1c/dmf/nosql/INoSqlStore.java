package com._1c.dmf.nosql;

import com._1c.dmf.nosql.expression.INoSqlExpression;
import com.e1c.annotations.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the module com._1c.dmf.nosql, which can't be had: a store of documents (property
 * name to value) that finds them by a filter and gives them ordered.
 */
public interface INoSqlStore extends AutoCloseable {

    void save(Map<String, Object> documentData);

    void save(List<Map<String, Object>> documentData);

    /**
     * Removes every document.
     */
    void clear();

    /**
     * The documents that the filter matches (all of them for a null filter), ordered and paged by
     * the order options (in the order they were saved for null options).
     */
    INoSqlDocumentIterator executeQuery(@Nullable INoSqlExpression filter, @Nullable OrderOptions orderOptions);

    @Override
    void close();

    NoSqlStoreType getType();
}
