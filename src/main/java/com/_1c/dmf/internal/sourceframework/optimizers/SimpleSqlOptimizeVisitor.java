/*
 * Rewrites a source tree so that filters, DISTINCT, LIMIT, OFFSET, ORDER BY, projections and
 * unions placed over SQL-backed sources are folded into the SQL query held by a SqlSourceWrapper
 * instead of being applied afterwards. Each visit hook receives its already-visited child. If that
 * child is a SqlSourceWrapper, the hook changes the wrapper in place and returns it; otherwise it
 * hands the work to the superclass. MarkVisitor turns source expressions into SQL markers bound to
 * a wrapper, and only expressions that convert completely are merged. The map given through
 * setAliasToSource is shared with every MarkVisitor and must be set before projections or unions
 * are visited, because those write into it.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.AndExpressionSplitterBase;
import com._1c.dmf.internal.sourceframework.ISourceBaseContext;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.AliasedSource;
import com._1c.dmf.source.DistinctSource;
import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.RowNumeratorSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.UnionSource;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sourceframework.visitor.AbstractSourceVisitor;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.CombinationQuery;
import com._1c.dmf.sql.operators.OrderItem;
import com._1c.dmf.sql.operators.SortOrder;
import com._1c.dmf.sql.operators.SqlOperators;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Visitor that tries to optimize source tree based on simple SQL translation optimization rules
 */
public class SimpleSqlOptimizeVisitor extends NonCloningSqlSourceVisitor implements IAliasToSourceDependent
{
    /**
     * Supplies temporary table names and the database type of each SqlSourceId, which decides
     * whether OFFSET and ORDER BY can be merged.
     */
    private final ISourceBaseContext context;
    @Nullable
    private final SourceIdentifier externalSourceAlias;
    @Nullable
    private Map<SourceIdentifier, SqlSourceWrapper> aliasToSource;

    // true if we guarantee that the data source won't be renamed, false otherwise
    private boolean canAddColumns;

    /**
     * Constructs visitor
     * 
     * @param context
     *            source context
     * @param externalSourceAlias
     *            the alias of external source that is present in expressions if this visitor is
     *            used to optimize external source expression tree, null otherwise
     */
    public SimpleSqlOptimizeVisitor(ISourceBaseContext context, @Nullable SourceIdentifier externalSourceAlias)
    {
        Preconditions.checkNotNull(context, "context must not be null");
        this.context = context;
        this.externalSourceAlias = externalSourceAlias;
        // Starts true and is switched off only while descending into a DISTINCT or UNION subtree.
        this.canAddColumns = true;
    }

    /**
     * Collapses a chain of nested FilteredSource nodes into one list, outermost filter first, then
     * visits the innermost non-filter source once and merges all the filters in one step. For
     * example, Filter(a, Filter(b, T)) becomes visitFilteredSource(visit(T), [a, b]). While a
     * DISTINCT or UNION subtree is visited, canAddColumns is cleared and then restored. An aliased
     * source below it, other than a row numerator or union, turns the flag back on for its own
     * subtree.
     */
    @Override
    public Source visit(Source source)
    {
        if (source instanceof FilteredSource)
        {
            FilteredSource filteredSource = (FilteredSource)source;
            // The filter expressions are visited before the inner source, so the list holds
            // already-visited filters in outer-to-inner order.
            List<BooleanSourceExpression> filters = Lists.newArrayList(visit(filteredSource.getFilter()));
            while (filteredSource.getSource() instanceof FilteredSource)
            {
                filteredSource = (FilteredSource)filteredSource.getSource();
                filters.add(visit(filteredSource.getFilter()));
            }

            return visitFilteredSource(visit(filteredSource.getSource()), filters);
        }
        else if (((source instanceof DistinctSource) || (source instanceof UnionSource)) && canAddColumns)
        {
            // The guard on canAddColumns means only the outermost of nested DISTINCT/UNION sources
            // toggles the flag; inner ones fall through to the plain branch.
            canAddColumns = false;
            Source result = super.visit(source);
            canAddColumns = true;
            return result;
        }
        else if (!canAddColumns && (source instanceof AliasedSource)
        // renamed table can't be used in ORDER BY in UNION source and RowNumeratorSource
                && !((source instanceof RowNumeratorSource) || (source instanceof UnionSource)))
        {
            // if we start processing AliasedSource which is not RowNumeratorSource and not UnionSource,
            // then the source that is contains is not renamed, so we can return canAddColumns to true
            canAddColumns = true;
            Source result = super.visit(source);
            // Restores the cleared state for the rest of the enclosing DISTINCT/UNION subtree.
            canAddColumns = false;
            return result;
        }
        else
        {
            return super.visit(source);
        }
    }

    /**
     * Markers already carry their SQL form, so passing them to the superclass would only rebuild a
     * tree that has already been converted.
     */
    @Override
    public SourceExpression visit(SourceExpression expression)
    {
        if (expression instanceof ISqlExpressionMarker)
        {
            // this is SQL method marker, no need to process more
            return expression;
        }

        return super.visit(expression);
    }

    @Override
    public BooleanSourceExpression visit(BooleanSourceExpression expression)
    {
        if (expression instanceof ISqlExpressionMarker)
        {
            // this is SQL method marker, no need to process more
            return expression;
        }

        return super.visit(expression);
    }

    /**
     * When the visited data is one wrapper whose SqlSourceId equals the target table's id, builds
     * a single SELECT aimed at the temporary table name from the context. It copies every clause
     * of the wrapper: select list, FROM, WHERE, GROUP BY, HAVING, ORDER BY, DISTINCT, limit and
     * skip. By the equals contract, a null sqlSourceId never matches, so that case and wrappers
     * from another id go to the superclass.
     */
    @Override
    protected Source visitCreateTemporaryTableSource_(Source visitedData, SourceIdentifier tableName,
            @Nullable SqlSourceId sqlSourceId, @Nullable List<ColumnDefinition> sqlColumns)
    {
        if (visitedData instanceof SqlSourceWrapper)
        {
            SqlSourceWrapper sqlSource = (SqlSourceWrapper)visitedData;
            if (sqlSource.getSqlSourceId().equals(sqlSourceId))
            {
                // needn't process CREATE TEMP TABLE AS (<SELECT> ...) with only one source
                return Sources.createTemporarySqlTable(
                        SqlOperators.select(sqlSource.getSelectList(),
                                context.getSqlTemporaryTableName(tableName, sqlSourceId), sqlSource.getTableSource(),
                                sqlSource.getWhereCondition(), SqlOperators.groupBy(sqlSource.getGroupBy()),
                                sqlSource.getHaving(), sqlSource.getOrderBy(), sqlSource.isDistinct(),
                                sqlSource.getLimit(), sqlSource.getSkip()),
                        sqlSourceId);
            }
        }

        return super.visitCreateTemporaryTableSource_(visitedData, tableName, sqlSourceId, sqlColumns);
    }

    /**
     * Marks the wrapper itself DISTINCT and returns the same instance, so no extra query level is
     * added.
     */
    @Override
    protected Source visitDistinctSource(Source visitedSource)
    {
        if (visitedSource instanceof SqlSourceWrapper)
        {
            SqlSourceWrapper sqlSource = (SqlSourceWrapper)visitedSource;
            // should simplify SELECT before applying DISTINCT to return only simple columns
            sqlSource.simplifyQuery(true, true, false);
            sqlSource.makeDistinct();
            return sqlSource;
        }

        return super.visitDistinctSource(visitedSource);
    }

    /**
     * Keeps the smaller of the existing and new limits. An existing limit of 10 with a new limit
     * of 5 becomes 5. An existing limit of 5 with a new limit of 10 stays 5, because limiting five
     * rows to ten changes nothing. With no existing limit, the new one is set.
     */
    @Override
    protected Source visitLimitedSource(Source visitedSource, int limit)
    {
        if (visitedSource instanceof SqlSourceWrapper)
        {
            SqlSourceWrapper sqlSource = (SqlSourceWrapper)visitedSource;
            if (sqlSource.getLimit() == null || sqlSource.getLimit() > limit)
            {
                sqlSource.setLimit(limit);
            }
            return sqlSource;
        }

        return super.visitLimitedSource(visitedSource, limit);
    }

    /**
     * Converts every ordering column through MarkVisitor, and each must come back as a column
     * marker of this very wrapper. A column marker of another wrapper fails the checkState with
     * IllegalStateException. Any non-column result sends the whole ordering to the superclass. On
     * success the wrapper's ORDER BY is replaced, not extended, by the converted items in their
     * original order.
     */
    @Override
    protected Source visitOrderedSource(Source visitedSource,
            List<AbstractSourceVisitor.VisitedOrderBy<SourceExpression>> visitedOrder)
    {
        if (visitedSource instanceof SqlSourceWrapper)
        {
            SqlSourceWrapper sqlSource = (SqlSourceWrapper)visitedSource;
            // SQL orders before LIMIT and OFFSET, so rows already cut by them are ordered in an
            // outer query
            if (sqlSource.getLimit() != null || sqlSource.getSkip() != null)
            {
                sqlSource.simplifyQuery(true, true);
            }
            // The current canAddColumns value is handed on, so inside a DISTINCT/UNION subtree the
            // marker conversion runs with the flag off.
            MarkVisitor markVisitor =
                    new MarkVisitor(sqlSource, this.context, this.aliasToSource, externalSourceAlias, canAddColumns);
            List<OrderItem> newOrderBy = Lists.newArrayList();
            for (AbstractSourceVisitor.VisitedOrderBy<SourceExpression> orderBy : visitedOrder)
            {
                SourceExpression expression = markVisitor.visit(orderBy.getVisitedColumn());
                if (expression instanceof ISqlColumnMarker)
                {
                    ISqlColumnMarker expressionMarker = (ISqlColumnMarker)expression;
                    Preconditions.checkState(expressionMarker.getSqlSource() == sqlSource,
                            "OrderBy should refer to source");
                    newOrderBy.add(
                            SqlOperators.order(expressionMarker.getSqlExpression(), convertOrder(orderBy.getOrder())));
                }
                else
                {
                    // The fallback gets the same wrapper instance, which may already have been
                    // simplified above; the items converted so far are dropped.
                    return super.visitOrderedSource(visitedSource, visitedOrder);
                }
            }

            sqlSource.setOrderBy(newOrderBy);
            return sqlSource;
        }

        return super.visitOrderedSource(visitedSource, visitedOrder);
    }

    /**
     * Tries to turn a projection into the wrapper's own select list. A distinct wrapper is
     * simplified first. Every column is marked with the flag off. A plain expression marker is
     * rebound as a column marker of this wrapper with index -1. A column marker of another
     * wrapper, or an expression that is not a marker at all, stops the loop and sends the
     * projection to the superclass.
     */
    @Override
    protected Source visitProjectionSource(SourceIdentifier alias, Source visitedSource,
            AbstractSourceVisitor.VisitedOrderedColumns<SourceExpression> columns)
    {
        if (visitedSource instanceof SqlSourceWrapper)
        {
            SqlSourceWrapper sqlSource = (SqlSourceWrapper)visitedSource;
            if (sqlSource.isDistinct())
            {
                sqlSource.simplifyQuery(false, false);
            }
            MarkVisitor markVisitor = new MarkVisitor(sqlSource, this.context, this.aliasToSource, externalSourceAlias,
                    false);
            List<ISqlColumnMarker> markers = Lists.newArrayList();
            boolean allMarkers = true;

            for (SourceExpression columnExpression : columns.getVisitedColumnExpressions())
            {
                SourceExpression visitedExpression = markVisitor.visit(columnExpression);
                if (visitedExpression instanceof ISqlExpressionMarker)
                {
                    if (!(visitedExpression instanceof ISqlColumnMarker))
                    {
                        ISqlExpressionMarker marker = (ISqlExpressionMarker)visitedExpression;
                        // A computed SQL expression is accepted by wrapping it as a column of this
                        // wrapper, keeping its SQL, result type and source expression.
                        markers.add((ISqlColumnMarker)Markers.createMarker(marker.getSqlExpression(),
                                marker.getResultType(), sqlSource, -1, marker.getSourceExpression()));
                    }
                    else
                    {
                        ISqlColumnMarker marker = (ISqlColumnMarker)visitedExpression;
                        if (marker.getSqlSource() == sqlSource)
                        {
                            markers.add(marker);
                        }
                        else
                        {
                            // A column of a different wrapper cannot be put into this wrapper's
                            // select list.
                            allMarkers = false;
                            break;
                        }
                    }
                }
                else
                {
                    allMarkers = false;
                    break;
                }
            }

            if (allMarkers)
            {
                // Names are converted in column order, so the i-th name labels the i-th marker.
                List<SqlIdentifier> newNames = StreamSupport.stream(columns.getColumnNames())
                        .map(columnName -> columnName.toSqlName()).collect(Collectors.toList());
                sqlSource.setSelectList(newNames, markers);
                // The wrapper takes the projection's alias, and the map entry lets later
                // MarkVisitor runs resolve references to that alias back to this wrapper.
                sqlSource.setRealAlias(alias);
                aliasToSource.put(alias, sqlSource);
                return sqlSource;
            }
        }

        return super.visitProjectionSource(alias, visitedSource, columns);
    }

    /**
     * OFFSET is merged only when the wrapper's database is PostgreSQL; other databases go to the
     * superclass. Skips add up: an existing skip of 5 followed by an offset of 3 gives 8.
     */
    @Override
    protected Source visitSourceWithOffset(Source visitedSource, int offset)
    {
        if (visitedSource instanceof SqlSourceWrapper)
        {
            SqlSourceWrapper sqlSource = (SqlSourceWrapper)visitedSource;
            // offset is merged into the SQL query only for PostgreSQL
            if (context.getDbType(sqlSource.getSqlSourceId()) == DatabaseType.POSTGRESQL)
            {
                // SQL skips before LIMIT, so rows already cut by a limit are skipped in an outer
                // query
                if (sqlSource.getLimit() != null)
                {
                    sqlSource.simplifyQuery(true, true);
                }
                Integer skip = sqlSource.getSkip();
                // A null skip means no offset yet, so the new offset is used as it is.
                sqlSource.setSkip(skip == null ? offset : skip + offset);
                return sqlSource;
            }
        }

        return super.visitSourceWithOffset(visitedSource, offset);
    }

    /**
     * Maps the source sort direction to the SQL one; any other value throws SourceException.
     */
    private static SortOrder convertOrder(OrderedSource.Order order)
    {
        switch (order)
        {
        case ASC:
            return SortOrder.ASC;
        case DESC:
            return SortOrder.DESC;
        default:
            throw new SourceException(String.format("Unable to convert order %s", order));
        }
    }

    /**
     * Merges as many filters as possible into the wrapper's WHERE clause, or into HAVING when it
     * has GROUP BY. Filters that cannot be merged are re-applied as FilteredSource nodes around
     * the result. For a non-wrapper source, every filter is re-applied unchanged. Called from
     * visit with filters in outer-to-inner order.
     */
    public Source visitFilteredSource(Source source, List<BooleanSourceExpression> filters)
    {
        List<BooleanSourceExpression> filtersLeft;
        if (source instanceof SqlSourceWrapper)
        {
            SqlSourceWrapper sqlSource = (SqlSourceWrapper)source;
            sqlSource.simplifyQuery(true, true);
            MarkVisitor markVisitor =
                    new MarkVisitor(sqlSource, context, aliasToSource, externalSourceAlias, canAddColumns);
            // The processor's tryTransform accepts only markers bound to no wrapper or to this
            // one. Accepted parts are gathered in getTransformedExpressions, and the rest in
            // getLeftExpressions.
            ConvertFilterProcessor convertFilterProcessor = new ConvertFilterProcessor(markVisitor, sqlSource);

            // process all filters before placing the converted ones into WHERE or HAVING
            for (BooleanSourceExpression filter : filters)
            {
                convertFilterProcessor.process(filter);
            }

            // we should apply AND to union of WHERE/HAVING clause and
            // converted filter because of OR exprs
            if (!convertFilterProcessor.getTransformedExpressions().isEmpty())
            {
                SqlExpression condition = sqlSource.getGroupBy().isEmpty() ? sqlSource.getWhereCondition()
                        : sqlSource.getHaving();
                // For example, an existing WHERE of a OR b plus converted filters c and d becomes
                // (a OR b) AND (c AND d), so the OR keeps its grouping.
                condition = condition == null
                        ? ApplyAndHelper.applyAndSql(convertFilterProcessor.getTransformedExpressions())
                        : SqlExpressions.and(condition,
                        ApplyAndHelper.applyAndSql(convertFilterProcessor.getTransformedExpressions()));

                // with GROUP BY the condition is placed into HAVING clause
                if (sqlSource.getGroupBy().isEmpty())
                {
                    sqlSource.setWhereCondition(condition);
                }
                else
                {
                    sqlSource.setHaving(condition);
                }
            }
            filtersLeft = convertFilterProcessor.getLeftExpressions();
        }
        else
        {
            filtersLeft = filters;
        }
        // Wrapping from the last element backwards puts the first filter outermost, restoring the
        // original nesting: [a, b] becomes Filter(a, Filter(b, source)).
        for (int i = filtersLeft.size() - 1; i >= 0; i--)
        {
            source = Sources.filteredSource(source, filtersLeft.get(i));
        }

        return source;
    }

    /**
     * @return SqlSourceId of sql sources or null if ids are differ
     */
    @Nullable
    private static SqlSourceId getCommonId(Iterable<SqlSourceWrapper> sqlSources)
    {
        // Returns null both for an empty input and when two wrappers have different ids; for
        // example, ids [X, X, Y] give null.
        SqlSourceId result = null;
        for (SqlSourceWrapper sqlSource : sqlSources)
        {
            if (result == null)
            {
                result = sqlSource.getSqlSourceId();
            }
            else if (!result.equals(sqlSource.getSqlSourceId()))
            {
                return null;
            }
        }

        return result;
    }

    /**
     * Splits the visited branches into wrappers and other sources, and tries to merge the wrappers
     * only when there are at least two. If every branch merges, the combined wrapper takes the
     * union's alias and replaces the union. Otherwise it gets a random alias and is placed next to
     * the leftover sources in a union rebuilt by the superclass. When no merge happens, the
     * original branches go to the superclass.
     */
    @Override
    protected Source visitUnionSource(SourceIdentifier alias, boolean all, List<Source> visitedSources)
    {
        List<SqlSourceWrapper> sqlSources = Lists.newArrayList();
        List<Source> otherSources = Lists.newArrayList();
        for (Source source : visitedSources)
        {
            if (source instanceof SqlSourceWrapper)
            {
                sqlSources.add((SqlSourceWrapper)source);
            }
            else
            {
                otherSources.add(source);
            }
        }

        if (sqlSources.size() > 1)
        {
            // At this point otherSources holds only the non-wrapper branches; wrappers left out
            // for conflicting parameters are added after the call.
            ConvertedCombination convertedCombination = convertSourceCombination(
                    otherSources.isEmpty() ? alias : SourceIdentifier.randomIdentifier(), sqlSources,
                    all ? SqlQuery::unionAll : SqlQuery::union);
            if (convertedCombination != null)
            {
                otherSources.addAll(convertedCombination.getOtherSources());
                // Registered under its actual alias, which is random whenever some branch stays
                // outside.
                this.aliasToSource.put(convertedCombination.getConvertedSource().getAlias(),
                        convertedCombination.getConvertedSource());

                final AliasedSource result;
                if (otherSources.isEmpty())
                {
                    result = convertedCombination.getConvertedSource();
                }
                else
                {
                    otherSources.add(convertedCombination.getConvertedSource());
                    result = (AliasedSource)super.visitUnionSource(alias, all, otherSources);
                }

                return result;
            }
        }

        return super.visitUnionSource(alias, all, visitedSources);
    }

    /**
     * Merges wrappers that share one SqlSourceId into a single combined query, folding left: ((q1
     * op q2) op q3). A wrapper whose parameter name is already bound to a different expression is
     * left out and returned among the other sources. Merged wrappers must have equal column names
     * and compatible column classes; otherwise SourceException is thrown rather than skipping
     * them. Returns null for mixed ids or when fewer than two wrappers merged.
     */
    @Nullable
    private ConvertedCombination convertSourceCombination(final SourceIdentifier alias,
            final List<SqlSourceWrapper> sqlSources, final IQueryCombinator queryCombinator)
    {
        SqlSourceId commonId = getCommonId(sqlSources);
        if (commonId == null)
        {
            return null;
        }

        List<Source> otherSources = Lists.newArrayList();
        SqlQuery combinedQuery = null;

        ImmutableList.Builder<SqlSource.ParamInfo> newParams = ImmutableList.builder();
        Map<SqlIdentifier, SourceExpression> nameToParam = Maps.newHashMap();
        List<SqlIdentifier> columnNames = null;
        List<Class<?>> columnClasses = null;

        for (SqlSourceWrapper sqlSource : sqlSources)
        {
            boolean canMergeParams = true;
            // Only names seen in earlier merged wrappers are compared; a name repeated with the
            // same expression is allowed and shared.
            for (int i = 0; i < sqlSource.getParamNames().size(); i++)
            {
                SourceExpression param = nameToParam.get(sqlSource.getParamNames().get(i));
                if (param != null)
                {
                    if (!param.equals(sqlSource.getParamExpressions().get(i)))
                    {
                        canMergeParams = false;
                        break;
                    }
                }
            }
            if (!canMergeParams)
            {
                otherSources.add(sqlSource);
            }
            else
            {
                // Each parameter name is added to the combined parameter list once, with the
                // expression of the first wrapper that brought it.
                for (int i = 0; i < sqlSource.getParamNames().size(); i++)
                {
                    SqlIdentifier paramName = sqlSource.getParamNames().get(i);
                    if (nameToParam.get(paramName) == null)
                    {
                        SourceExpression paramExpression = sqlSource.getParamExpressions().get(i);
                        newParams.add(Sources.paramInfo(paramName, paramExpression));
                        nameToParam.put(paramName, paramExpression);
                    }
                }

                List<SqlIdentifier> currentColumnNames = sqlSource.getSelectColumnsNames();
                if (columnNames == null)
                {
                    // The first merged wrapper fixes the column names and the starting class list,
                    // which mergeColumnClasses then refines in place.
                    columnNames = Lists.newArrayList(currentColumnNames);
                    columnClasses = Lists.newArrayList(sqlSource.getColumnClasses());
                }
                else if (!columnNames.equals(currentColumnNames)
                        || !mergeColumnClasses(columnClasses, sqlSource.getColumnClasses()))
                {
                    throw new SourceException(String.format("Can't perform UNION on column lists %s(%s) and %s(%s)",
                            columnNames, columnClasses, currentColumnNames, sqlSource.getColumnClasses()));
                }

                if (!sqlSource.getOrderBy().isEmpty() && !context.getDbType(sqlSource.getSqlSourceId())
                        .equals(DatabaseType.POSTGRESQL))
                {
                    // if we want to add ORDER BY to UNION ALL result, we
                    // should simplify select list
                    // because no references from ORDER BY are valid in UNION query
                    sqlSource.simplifyQuery(true, true);
                }
                combinedQuery = combinedQuery == null ? sqlSource.getSelectQuery()
                        : queryCombinator.combineQueries(combinedQuery, sqlSource.getSelectQuery());
            }
        }

        // For example, three wrappers of which two are left out for parameter conflicts leave one
        // merged query, so null is returned.
        if (sqlSources.size() - otherSources.size() < 2)
        {
            // fewer than two sources could be combined
            return null;
        }

        // The caller's alias is used only when no wrapper was left out; otherwise the combined
        // source is named randomly so it does not clash with the union that still holds it.
        SqlSourceWrapper sqlSourceWrapper = SqlSourceWrapper
                .wrap(Sources.sqlSource(otherSources.isEmpty() ? alias : SourceIdentifier.randomIdentifier(),
                        combinedQuery, columnClasses, newParams.build(), commonId),
                        context.getDbType(commonId));

        return new ConvertedCombination(sqlSourceWrapper, otherSources);
    }

    /**
     * @param columnClasses
     *            resulting class list
     * @param otherColumnClasses
     *            other class list
     * @return true if we can merge column classes otherwise false
     */
    private static boolean mergeColumnClasses(List<Class<?>> columnClasses, ImmutableList<Class<?>> otherColumnClasses)
    {
        if (columnClasses.size() != otherColumnClasses.size())
        {
            return false;
        }

        for (int i = 0; i < columnClasses.size(); i++)
        {
            Class<?> columnClass = columnClasses.get(i);
            Class<?> otherColumnClass = otherColumnClasses.get(i);
            if (columnClass == Void.class)
            {
                columnClasses.set(i, otherColumnClass);
            }
            else if (otherColumnClass != Void.class && columnClass != otherColumnClass)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * The map is stored as given, so entries added during visiting are visible to its other
     * holders.
     */
    @Override
    public void setAliasToSource(Map<SourceIdentifier, SqlSourceWrapper> aliasToSource)
    {
        this.aliasToSource = aliasToSource;
    }

    /**
     * Filled with SqlQuery::union or SqlQuery::unionAll depending on whether the union keeps
     * duplicates.
     */
    private interface IQueryCombinator
    {
        CombinationQuery combineQueries(SqlQuery query1, SqlQuery query2);
    }

    /**
     * Result of a successful merge: the combined wrapper plus the wrappers left out for parameter
     * conflicts.
     */
    private static final class ConvertedCombination
    {
        private final SqlSourceWrapper convertedSource;
        private final List<Source> otherSources;

        private ConvertedCombination(SqlSourceWrapper convertedSource, List<Source> otherSources)
        {
            super();

            Preconditions.checkNotNull(convertedSource, "convertedSource must not be null");
            Preconditions.checkNotNull(otherSources, "otherSources must not be null");

            this.convertedSource = convertedSource;
            this.otherSources = otherSources;
        }
        public SqlSourceWrapper getConvertedSource()
        {
            return convertedSource;
        }
        public List<Source> getOtherSources()
        {
            return otherSources;
        }
    }

    /**
     * Converts one filter part to SQL for the given wrapper using the shared MarkVisitor.
     */
    private static final class ConvertFilterProcessor extends AndExpressionSplitterBase<SqlExpression>
    {
        private final MarkVisitor markVisitor;
        private final SqlSourceWrapper sqlSource;

        private ConvertFilterProcessor(MarkVisitor markVisitor, SqlSourceWrapper sqlSource)
        {
            super();
            this.markVisitor = markVisitor;
            this.sqlSource = sqlSource;
        }

        @Override
        @Nullable
        protected SqlExpression tryTransform(BooleanSourceExpression expression)
        {
            BooleanSourceExpression filter = markVisitor.visit(expression);
            if (filter instanceof ISqlExpressionMarker)
            {
                ISqlExpressionMarker expressionMarker = (ISqlExpressionMarker)filter;
                // A marker bound to another wrapper cannot go into this wrapper's WHERE, so it is
                // rejected; a null return keeps the part as an unconverted filter.
                if (expressionMarker.getSqlSource() == null || expressionMarker.getSqlSource() == sqlSource)
                {
                    return expressionMarker.getSqlExpression();
                }
            }

            return null;
        }
    }
}
