package com._1c.dmf.nosql;

import java.util.Iterator;

/**
 * Stand-in for the module com._1c.dmf.nosql, which can't be had: the documents a query found;
 * closed when no longer read.
 */
public interface INoSqlDocumentIterator extends Iterator<INoSqlDocument>, AutoCloseable {

    @Override
    void close();
}
