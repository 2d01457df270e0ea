package com._1c.dmf.sqlframework;

import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.sqlframework, which can't be had: a column filled by a bulk
 * insert: its name and SQL type.
 */
public final class BulkColumnDescription {

    private final SqlIdentifier name;
    private final SqlType type;

    public BulkColumnDescription(SqlIdentifier name, SqlType type) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
        this.type = Preconditions.checkNotNull(type, "type must not be null");
    }

    public SqlIdentifier getName() {
        return name;
    }

    public SqlType getType() {
        return type;
    }
}
