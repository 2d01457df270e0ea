package com._1c.dmf.sql;

import com._1c.dmf.sql.operators.CombinationQuery;

import java.util.List;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: a statement that returns rows (a
 * SELECT or a UNION of them).
 */
public abstract class SqlQuery extends SqlOperator {

    /**
     * @return the names of the result columns in order, as a new list the caller may change
     */
    public abstract List<SqlIdentifier> getColumns();

    /**
     * @return this query UNION the other (duplicate rows removed)
     */
    public CombinationQuery union(SqlQuery other) {
        return new CombinationQuery(this, other, false);
    }

    /**
     * @return this query UNION ALL the other
     */
    public CombinationQuery unionAll(SqlQuery other) {
        return new CombinationQuery(this, other, true);
    }
}
