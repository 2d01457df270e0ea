/*
 * Builds DBENG8 SqlTypes; numeric passes its precision and scale on as type parameters.
 */
package com._1c.dmf.sql.types.dbeng;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.SqlType;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: DBENG8 types.
 */
public final class DbEngTypes {

    private DbEngTypes() {
    }

    public static SqlType logical() {
        return new SqlType(DatabaseType.DBENG8, "logical");
    }

    public static SqlType numeric(int precision, int scale) {
        return new SqlType(DatabaseType.DBENG8, "numeric", precision, scale);
    }

    public static SqlType datetime() {
        return new SqlType(DatabaseType.DBENG8, "datetime");
    }
}
