package com._1c.dmf.sqlframework;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: whether a query reads its
 * rows through a server cursor, a part at a time, or all at once.
 */
public enum CursorUsage {
    /** as the executor chooses */
    DEFAULT,
    /** through a cursor */
    USE_CURSOR,
    /** all rows at once */
    NO_CURSOR
}
