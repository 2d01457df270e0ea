package com._1c.dmf.nosql;

/**
 * Stand-in for the module com._1c.dmf.nosql, which can't be had: a document read from a NoSQL
 * store.
 */
public interface INoSqlDocument {

    /**
     * The value of the property, or null if the document has no such property.
     */
    Object getProperty(String name);
}
