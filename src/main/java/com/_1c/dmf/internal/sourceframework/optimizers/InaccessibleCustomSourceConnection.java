/*
 * Custom-source connection for contexts that must not run queries: it offers no filterable columns
 * and refuses any query.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.sourceframework.CustomSourceFilter;
import com._1c.dmf.sourceframework.ICustomSourceConnection;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Заглушка для {@link ICustomSourceConnection}.
 */
public class InaccessibleCustomSourceConnection implements ICustomSourceConnection
{
    @Override
    public Iterator<Object[]> executeQuery(List<SourceIdentifier> columnNames, CustomSourceFilter filter,
        Object[] externalSourceExpressionValues, Object data)
    {
        // Any attempt to read data throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Set<SourceIdentifier>> getFilterableColumns()
    {
        // No column sets are offered for filtering.
        return Collections.emptyList();
    }
}
