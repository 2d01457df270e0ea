package com._1c.dmf.sql.operators;

import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.TableSource;
import com.google.common.base.Preconditions;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a sub-query of the FROM clause.
 */
public final class SubQueryTableSource extends TableSource {

    private final SqlQuery query;

    SubQueryTableSource(SqlQuery query) {
        this.query = Preconditions.checkNotNull(query, "query must not be null");
    }

    public SqlQuery getQuery() {
        return query;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { query };
    }
}
