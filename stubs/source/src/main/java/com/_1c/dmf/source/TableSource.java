package com._1c.dmf.source;

import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the given columns of a table of
 * the SQL source with the given id.
 */
public final class TableSource extends AliasedSource {

    private final SqlIdentifier tableName;
    private final ImmutableList<SqlIdentifier> columns;
    private final ImmutableList<Class<?>> columnClasses;
    private final SqlSourceId sqlSourceId;

    TableSource(SourceIdentifier alias,
            SqlIdentifier tableName,
            List<? extends SqlIdentifier> columns,
            List<? extends Class<?>> columnClasses,
            SqlSourceId sqlSourceId) {
        super(alias);
        this.tableName = Preconditions.checkNotNull(tableName, "tableName must not be null");
        this.columns = ImmutableList.copyOf(Preconditions.checkNotNull(columns, "columns must not be null"));
        this.columnClasses = ImmutableList.copyOf(Preconditions.checkNotNull(columnClasses,
                "columnClasses must not be null"));
        this.sqlSourceId = Preconditions.checkNotNull(sqlSourceId, "sqlSourceId must not be null");
    }

    public SqlIdentifier getTableName() {
        return tableName;
    }

    public ImmutableList<SqlIdentifier> getColumns() {
        return columns;
    }

    public ImmutableList<Class<?>> getColumnClasses() {
        return columnClasses;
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
        TableSource other = (TableSource) obj;
        return getAlias().equals(other.getAlias())
                && tableName.equals(other.tableName)
                && columns.equals(other.columns)
                && columnClasses.equals(other.columnClasses)
                && sqlSourceId.equals(other.sqlSourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getAlias(), tableName, columns, columnClasses, sqlSourceId);
    }
}
