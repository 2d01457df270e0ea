package com._1c.dmf.source;

import com._1c.dmf.sql.operators.SelectOperator;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: creates a SQL temporary table
 * from a SELECT on the SQL source with the given id.
 */
public final class CreateTemporarySqlTableSource extends Source {

    private final SelectOperator selectOperator;
    private final SqlSourceId sqlSourceId;

    CreateTemporarySqlTableSource(SelectOperator selectOperator, SqlSourceId sqlSourceId) {
        this.selectOperator = Preconditions.checkNotNull(selectOperator, "selectOperator must not be null");
        this.sqlSourceId = Preconditions.checkNotNull(sqlSourceId, "sqlSourceId must not be null");
    }

    public SelectOperator getSelectOperator() {
        return selectOperator;
    }

    public SqlSourceId getSqlSourceId() {
        return sqlSourceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CreateTemporarySqlTableSource other = (CreateTemporarySqlTableSource) obj;
        return selectOperator.equals(other.selectOperator) && sqlSourceId.equals(other.sqlSourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), selectOperator, sqlSourceId);
    }
}
