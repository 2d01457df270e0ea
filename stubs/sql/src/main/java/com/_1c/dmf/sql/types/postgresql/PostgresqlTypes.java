/*
 * Each factory builds a PostgreSQL SqlType through type, which passes its integer arguments on as
 * type parameters; the numeric with no arguments has none.
 */
package com._1c.dmf.sql.types.postgresql;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.SqlType;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: PostgreSQL types, named as in
 * PostgreSQL.
 */
public final class PostgresqlTypes {

    private PostgresqlTypes() {
    }

    public static SqlType numeric(int precision, int scale) {
        return type("numeric", precision, scale);
    }

    /**
     * numeric without precision: any number of digits.
     */
    public static SqlType numeric() {
        return type("numeric");
    }

    public static SqlType boolean_() {
        return type("boolean");
    }

    public static SqlType date() {
        return type("date");
    }

    public static SqlType time() {
        return type("time");
    }

    public static SqlType timestamp() {
        return type("timestamp");
    }

    public static SqlType bigInteger() {
        return type("bigint");
    }

    public static SqlType integer() {
        return type("integer");
    }

    public static SqlType doublePrecision() {
        return type("double precision");
    }

    public static SqlType text() {
        return type("text");
    }

    public static SqlType varchar(int length) {
        return type("varchar", length);
    }

    public static SqlType bytea() {
        return type("bytea");
    }

    private static SqlType type(String name, int... parameters) {
        return new SqlType(DatabaseType.POSTGRESQL, name, parameters);
    }
}
