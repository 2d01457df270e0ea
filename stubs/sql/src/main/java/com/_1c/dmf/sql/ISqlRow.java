package com._1c.dmf.sql;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: one row of a query result.
 */
public interface ISqlRow {

    /**
     * @param index
     *            column number, from 1
     * @param clazz
     *            class the value is converted to
     * @return the value, or null for SQL NULL
     */
    @Nullable
    <T> T getObject(int index, Class<T> clazz);
}
