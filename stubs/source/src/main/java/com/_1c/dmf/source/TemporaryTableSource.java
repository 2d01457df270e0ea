package com._1c.dmf.source;

import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the rows stored in a temporary
 * table (in the storage, or in SQL when an id is given).
 */
public final class TemporaryTableSource extends AliasedSource {

    private final SourceIdentifier temporaryTableName;
    private final OrderedColumns<Class<?>> columnClasses;
    private final SqlSourceId sqlSourceId;

    TemporaryTableSource(SourceIdentifier alias,
            SourceIdentifier temporaryTableName,
            OrderedColumns<Class<?>> columnClasses,
            @Nullable SqlSourceId sqlSourceId) {
        super(alias);
        this.temporaryTableName = Preconditions.checkNotNull(temporaryTableName,
                "temporaryTableName must not be null");
        this.columnClasses = Preconditions.checkNotNull(columnClasses, "columnClasses must not be null");
        this.sqlSourceId = sqlSourceId;
    }

    public SourceIdentifier getTemporaryTableName() {
        return temporaryTableName;
    }

    public OrderedColumns<Class<?>> getColumnClasses() {
        return columnClasses;
    }

    @Nullable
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
        TemporaryTableSource other = (TemporaryTableSource) obj;
        return getAlias().equals(other.getAlias())
                && temporaryTableName.equals(other.temporaryTableName)
                && columnClasses.equals(other.columnClasses)
                && Objects.equals(sqlSourceId, other.sqlSourceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getAlias(), temporaryTableName, columnClasses, sqlSourceId);
    }
}
