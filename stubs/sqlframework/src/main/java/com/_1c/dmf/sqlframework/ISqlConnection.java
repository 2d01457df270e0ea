package com._1c.dmf.sqlframework;

import com._1c.dmf.sql.operators.TableDescription;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: an executor over one
 * connection, with its transactions.
 */
public interface ISqlConnection extends ISqlExecutor, AutoCloseable {

    void beginTransaction();

    boolean isTransactionStarted();

    String getTransactionId();

    void commit();

    void rollback();

    @Override
    void close();

    boolean isClosed();

    /**
     * Drops the connection instead of returning it to its pool.
     */
    void evict();

    void cancelAllQueries();

    boolean isCancelled();

    /**
     * Inserts many rows at once.
     *
     * @param unsafe
     *            whether the checks of the table may be skipped
     */
    void bulkInsert(TableDescription tableDescription, List<BulkColumnDescription> columnDescriptions,
            Iterator<Object[]> rowsData, boolean unsafe);
}
