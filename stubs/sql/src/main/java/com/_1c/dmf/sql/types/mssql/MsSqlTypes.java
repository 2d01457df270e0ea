package com._1c.dmf.sql.types.mssql;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.SqlType;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: MS SQL Server types, named as in MS
 * SQL Server.
 */
public final class MsSqlTypes {

    private MsSqlTypes() {
    }

    public static SqlType bigInteger() {
        return type("bigint");
    }

    /**
     * @param length
     *            length in bytes; 0 for varbinary(max)
     */
    public static SqlType binary(int length) {
        return length == 0 ? type("varbinary(max)") : type("binary", length);
    }

    public static SqlType date() {
        return type("date");
    }

    public static SqlType datetime2(int scale) {
        return type("datetime2", scale);
    }

    public static SqlType numeric(int precision, int scale) {
        return type("numeric", precision, scale);
    }

    public static SqlType time(int scale) {
        return type("time", scale);
    }

    private static SqlType type(String name, int... parameters) {
        return new SqlType(DatabaseType.MS_SQL_SERVER, name, parameters);
    }
}
