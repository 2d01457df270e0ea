package com._1c.dmf.source;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a cursor over rows, positioned
 * before the first row.
 */
public interface IRowSet extends IEntityWithColumns, AutoCloseable {

    /**
     * Moves to the next row; false when there is none.
     */
    boolean next();

    /**
     * The current row; it may change when the cursor moves.
     */
    IRow getRow();

    /**
     * The current row as a copy that stays valid when the cursor moves.
     */
    IRow getDetachedRow();

    @Override
    void close();
}
