package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.TableSource;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: no table: a SELECT from it has no
 * FROM clause and gives one row.
 */
public final class Dual extends TableSource {

    Dual() {
    }

    @Override
    protected Object[] parts() {
        return new Object[0];
    }
}
