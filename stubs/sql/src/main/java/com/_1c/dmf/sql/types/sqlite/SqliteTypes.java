package com._1c.dmf.sql.types.sqlite;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.SqlType;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: SQLite types (declared names; SQLite
 * keeps dates and times as text).
 */
public final class SqliteTypes {

    private SqliteTypes() {
    }

    public static SqlType real() {
        return type("REAL");
    }

    public static SqlType date() {
        return type("DATE");
    }

    public static SqlType time() {
        return type("TIME");
    }

    public static SqlType datetime() {
        return type("DATETIME");
    }

    private static SqlType type(String name) {
        return new SqlType(DatabaseType.SQLITE, name);
    }
}
