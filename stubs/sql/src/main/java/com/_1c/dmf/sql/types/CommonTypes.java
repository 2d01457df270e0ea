package com._1c.dmf.sql.types;

import com._1c.dmf.sql.SqlType;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: the SQL types that every database
 * has, under names of its own (e.g. binary data is bytea in PostgreSQL, varbinary(max) in MS SQL
 * Server).
 */
public final class CommonTypes {

    public static final String BINARY_DATA = "BINARY_DATA";
    public static final String STRING = "STRING";
    public static final String INTEGER = "INTEGER";

    private CommonTypes() {
    }

    public static SqlType binaryData() {
        return new SqlType(null, BINARY_DATA);
    }

    public static SqlType string() {
        return new SqlType(null, STRING);
    }

    public static SqlType integer() {
        return new SqlType(null, INTEGER);
    }
}
