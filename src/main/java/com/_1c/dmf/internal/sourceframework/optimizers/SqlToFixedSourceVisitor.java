/*
 * Visits a source tree and turns SqlSourceWrappers back into the kinds of source they stood in
 * for. A wrapper whose only column has the dummy name becomes DUAL when it has no WHERE, or an
 * empty source when it does. Any aliased source whose alias is in the removed-sources map is
 * replaced by that FixedDataSource. Column markers are returned untouched instead of being
 * traversed.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.AliasedSource;
import com._1c.dmf.source.FixedDataSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Визитор, заменяющий SQL-источники обратно на удалённые ранее FixedDataSource'ы.
 */
class SqlToFixedSourceVisitor extends NonCloningSqlSourceVisitor {

    /**
     * FixedDataSources keyed by alias, looked up for each aliased source visited.
     */
    private final Map<SourceIdentifier, FixedDataSource> removedSources;

    /**
     * @param removedSources удалённые источники по их алиасам
     */
    SqlToFixedSourceVisitor(Map<SourceIdentifier, FixedDataSource> removedSources) {
        super();
        Preconditions.checkNotNull(removedSources, "removedSources must not be null");
        this.removedSources = removedSources;
    }

    /**
     * Indexes the sources by alias; if two share an alias, the later one in the list wins.
     */
    static Map<SourceIdentifier, FixedDataSource> computeRemovedSources(
            List<FixedDataSource> removedSources) {

        Map<SourceIdentifier, FixedDataSource> result = Maps.newHashMap();
        for (FixedDataSource source : removedSources) {
            result.put(source.getAlias(), source);
        }
        return result;
    }

    /**
     * Обёртка с единственной фиктивной колонкой превращается в DUAL или пустой источник, удалённые источники
     * возвращаются по алиасу.
     * 
     * @param sqlSource
     *            посещаемый источник
     * @return DUAL, пустой источник, удалённый FixedDataSource или результат обхода по умолчанию
     */
    @Override
    public Source visit(Source sqlSource) {

        if (sqlSource instanceof AliasedSource) {
            if (sqlSource instanceof SqlSourceWrapper) {
                SqlSourceWrapper sqlSourceWrapper = (SqlSourceWrapper)sqlSource;
                List<SqlIdentifier> selectColumnsNames = sqlSourceWrapper.getSelectColumnsNames();
                // Only a one-column wrapper can be a placeholder; reading the names may also
                // generate missing ones.
                if (selectColumnsNames.size() == 1) {
                    if (selectColumnsNames.get(0).equals(FixedToSqlSourceVisitor.DUMMY_COLUMN_NAME)) {
                        // The WHERE condition decides the result: none gives DUAL, while any
                        // condition gives an empty source with no columns.
                        return sqlSourceWrapper.getWhereCondition() == null
                                ? visitDualSource()
                                : visitEmptySource(ImmutableList.of());
                    }
                }
            }
            // Any aliased source, wrapper or not, is swapped for the removed source registered
            // under its alias.
            FixedDataSource fixedDataSource = removedSources
                    .get(((AliasedSource)sqlSource).getAlias());

            if (fixedDataSource != null) {
                return fixedDataSource;
            }

        }
        // Sources that match neither case get the default traversal.
        return super.visit(sqlSource);
    }

    /**
     * @return маркер колонки как есть, иначе результат обхода по умолчанию
     */
    @Override
    public SourceExpression visit(SourceExpression sourceExpression) {
        // A marker is returned as is, so the default traversal never descends into it.
        if (sourceExpression instanceof ISqlExpressionMarker) {
            return sourceExpression;
        } else {
            return super.visit(sourceExpression);
        }
    }

    /**
     * @return just the same as visit(sourceExpression)
     */
    @Override
    public BooleanSourceExpression visit(BooleanSourceExpression booleanSourceExpression) {
        // Booleans are handled the same way, as boolean markers go through this typed overload.
        if (booleanSourceExpression instanceof ISqlExpressionMarker) {
            return booleanSourceExpression;
        } else {
            return super.visit(booleanSourceExpression);
        }
    }
}
