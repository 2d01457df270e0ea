package com._1c.dmf.source;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a row of values.
 */
public interface IRow extends IEntityWithColumns {

    /**
     * The value of the column of the source with the given alias.
     */
    @Nullable
    Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName);

    /**
     * The value of the column at the given position of {@link #getColumns()}.
     */
    @Nullable
    Object getObject(int columnIndex);
}
