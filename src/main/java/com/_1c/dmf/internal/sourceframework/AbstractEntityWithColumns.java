/*
 * Lazily builds and caches an entity's column list and the set of source aliases those columns
 * refer to. getColumns asks the subclass's computeColumns once and keeps the result.
 * getPossibleSourceAliases derives its set from getColumns, so asking for aliases first also fills
 * the column cache. Both caches are transient, so a deserialized instance rebuilds them on first
 * use.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IEntityWithColumns;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import java8.util.Maps;
import java8.util.function.Function;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public abstract class AbstractEntityWithColumns implements IEntityWithColumns {

    @Nullable
    private transient ImmutableSet<SourceIdentifier> possibleSourceAliases = null;
    @Nullable
    private transient ImmutableList<ColumnSourceExpression> columns = null;

    @Override
    public final ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
        if (possibleSourceAliases == null) {
            possibleSourceAliases = computePossibleAliases();
        }
        return possibleSourceAliases;
    }

    @Override
    public final ImmutableList<ColumnSourceExpression> getColumns() {
        if (columns == null) {
            columns = computeColumns();
        }
        return columns;
    }

    /**
     * Puts each column at the index given by its map value, so {a→1, b→0} with alias t gives [t.b,
     * t.a]. Indexes must cover 0..size-1 exactly: an index outside that range makes List.set
     * throw, and a duplicated index leaves a null slot that ImmutableList.copyOf rejects.
     */
    protected static <T> ImmutableList<ColumnSourceExpression> computeColumns(
            Map<T, Integer> columnsMap, SourceIdentifier alias, Function<T, SourceIdentifier> toColumn) {

        List<ColumnSourceExpression> result = Lists.newArrayList(Collections.nCopies(columnsMap.size(), null));
        Maps.forEach(columnsMap,
                (key, value) -> result.set(value, SourceExpressions.column(alias, toColumn.apply(key))));
        return ImmutableList.copyOf(result);
    }

    private ImmutableSet<SourceIdentifier> computePossibleAliases() {
        return computePossibleAliases(getColumns());
    }

    /**
     * Keeps one entry per distinct source alias; the order comes from the hash set, not from the
     * column order.
     */
    static ImmutableSet<SourceIdentifier> computePossibleAliases(List<ColumnSourceExpression> columns) {
        return ImmutableSet.copyOf(StreamSupport.stream(columns)
                .map(ColumnSourceExpression::getSourceAlias)
                .collect(Collectors.toSet()));
    }

    protected abstract ImmutableList<ColumnSourceExpression> computeColumns();
}
