package com._1c.dmf.sql;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: the rows of a query result, read
 * forward; the row methods read the current row.
 */
public interface ISqlRowSet extends ISqlRow, AutoCloseable {

    /**
     * @return true when it moved to the next row, false after the last one
     */
    boolean next();

    @Override
    void close();
}
