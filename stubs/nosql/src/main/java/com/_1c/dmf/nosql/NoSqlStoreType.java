package com._1c.dmf.nosql;

/**
 * Stand-in for the module com._1c.dmf.nosql, which can't be had: the kind of a NoSQL store. The
 * library never chooses by it (the caller's tree says whether a source is read as a Nitrite or a
 * Xodus source), so only the kind it names is here.
 */
public enum NoSqlStoreType {
    /**
     * A store of no particular back end.
     */
    OTHER
}
