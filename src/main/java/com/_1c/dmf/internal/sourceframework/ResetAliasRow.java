/*
 * Presents whichever row is currently plugged in through setRealRow under one fixed alias,
 * resolving column names to positions through a fixed name-to-index map and then reading the
 * underlying row by position. Names, aliases and column metadata stay constant while the
 * underlying row can be swapped, so one instance can be reused across many rows. detach copies the
 * current values into a standalone row.
 */
package com._1c.dmf.internal.sourceframework;

import static com._1c.dmf.internal.sourceframework.SourceFrameworkPreconditions.checkAlias;
import static com._1c.dmf.internal.sourceframework.SourceFrameworkPreconditions.checkCurrentRow;
import static com.google.common.base.Preconditions.checkNotNull;

import static com._1c.dmf.internal.sourceframework.IMessagesList.Messages;
import com._1c.dmf.source.IEntityWithColumns;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

public final class ResetAliasRow implements IRow {

    private final SourceIdentifier alias;
    private final ImmutableMap<SourceIdentifier, Integer> columnsMap;
    private final IEntityWithColumns columnsInfo;

    /**
     * Swapped by setRealRow and may be null. Every read passes it to checkCurrentRow first.
     */
    private IRow realRow;

    public ResetAliasRow(
        SourceIdentifier alias,
        ImmutableMap<SourceIdentifier, Integer> columnsMap,
        IEntityWithColumns columnsInfo)
    {
        checkNotNull(alias, "alias must not be null");
        checkNotNull(columnsMap, "columnsMap must not be null");
        checkNotNull(columnsInfo, "columnsInfo must not be null");
        this.alias = alias;
        this.columnsMap = columnsMap;
        this.columnsInfo = columnsInfo;
    }

    public void setRealRow(@Nullable IRow realRow) {
        this.realRow = realRow;
    }

    public IRow detach() {
        // Copies positions 0 to size-1, so the map's indices must cover exactly that range. With
        // {A->0, B->1} the array gets two values. Each read goes through getObject, so a real row
        // must be set.
        Object[] data = new Object[columnsMap.size()];
        for (int i = 0; i < data.length; i++)
            data[i] = getObject(i);
        return new DetachedSourceRow(alias, columnsMap, data);
    }

    @Override
    public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
        // Only the column name is mapped here. The alias is handed to checkAlias along with this
        // row's own alias, and the index found is then read from the real row.
        checkAlias(sourceAlias, alias);
        Integer columnIndex = columnsMap.get(columnName);
        if (columnIndex == null)
            throw new SourceException(Messages.row_does_not_contain_column(columnName.getName()));
        return getObject(columnIndex);
    }

    @Override
    public Object getObject(int columnIndex) {
        checkCurrentRow(realRow);
        return realRow.getObject(columnIndex);
    }

    @Override
    public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
        return columnsInfo.getPossibleSourceAliases();
    }

    @Override
    public ImmutableList<ColumnSourceExpression> getColumns() {
        return columnsInfo.getColumns();
    }
}
