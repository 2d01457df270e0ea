package com._1c.dmf.source;

import com._1c.dmf.sql.operators.ColumnDefinition;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: stores the rows of a source in a
 * temporary table (in the storage, or in SQL when an id is given).
 */
public final class CreateTemporaryTableSource extends Source {

    private final Source data;
    private final SourceIdentifier tableName;
    private final SqlSourceId sqlSourceId;
    private final ImmutableList<ColumnDefinition> sqlColumns;

    CreateTemporaryTableSource(Source data,
            SourceIdentifier tableName,
            @Nullable SqlSourceId sqlSourceId,
            @Nullable List<? extends ColumnDefinition> sqlColumns) {
        this.data = Preconditions.checkNotNull(data, "data must not be null");
        this.tableName = Preconditions.checkNotNull(tableName, "tableName must not be null");
        this.sqlSourceId = sqlSourceId;
        this.sqlColumns = sqlColumns == null ? null : ImmutableList.copyOf(sqlColumns);
    }

    public Source getData() {
        return data;
    }

    public SourceIdentifier getTableName() {
        return tableName;
    }

    @Nullable
    public SqlSourceId getSqlSourceId() {
        return sqlSourceId;
    }

    @Nullable
    public ImmutableList<ColumnDefinition> getSqlColumns() {
        return sqlColumns;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CreateTemporaryTableSource other = (CreateTemporaryTableSource) obj;
        return data.equals(other.data)
                && tableName.equals(other.tableName)
                && Objects.equals(sqlSourceId, other.sqlSourceId)
                && Objects.equals(sqlColumns, other.sqlColumns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), data, tableName, sqlSourceId, sqlColumns);
    }
}
