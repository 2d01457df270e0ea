/*
 * Converts fixed in-memory tables in a source tree into SQL sources, each a chain of one-row
 * SELECTs from dual joined by UNION ALL, and turns dual and empty sources into wrapped SQL
 * selects. The VisitorWithCurrentSource base supplies the source being visited. The converter
 * records which fixed sources it replaced and which wrappers it created, for the caller to read
 * after the visit. After one fixed source cannot be converted, the shared failed flag stops every
 * later conversion in that visitor. The nested multi-source visitor runs a fresh converter on each
 * subtree whose root has an SQL source id in a given map, with wrapping off.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.CommonConstantCreator;
import com._1c.dmf.internal.sourceframework.ISourceBaseContext;
import com._1c.dmf.internal.sourceframework.ISqlConstantCreator;
import com._1c.dmf.internal.sourceframework.SqlConstantType;
import com._1c.dmf.source.FixedDataSource;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.ColumnAssignment;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.function.Function;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Заменяет {@link FixedDataSource}-источники на SQL-источники.
 */
public final class FixedToSqlSourceVisitor
    extends VisitorWithCurrentSource
{
    /**
     * Source id given to every SQL source this visitor creates, including the dual and empty
     * replacements.
     */
    private final SqlSourceId sqlSourceId;
    private final DatabaseType dbType;
    /**
     * When true, converted fixed sources are returned inside an SqlSourceWrapper and recorded in
     * createdSources; dual and empty replacements are wrapped whatever this flag is.
     */
    private final boolean wrap;

    /**
     * Chosen by database type in the constructor; maps Java values to SQL constant types and
     * supplies the false condition used for empty sources.
     */
    private final ISqlConstantCreator constantCreator;

    /**
     * Fixed sources that were replaced, in visiting order; the getter returns this list itself.
     */
    private final List<FixedDataSource> removedSources;
    /**
     * Filled only when wrap is true; wrappers made for dual and empty sources are never added
     * here.
     */
    private final List<SqlSourceWrapper> createdSources;

    // Не удалось создать источник для какого-нибудь фиксированного источника (не определился тип константы
    // или класс данных столбца). В этом случае источники больше не изменяются.
    private boolean failed;

    static final SqlIdentifier DUMMY_COLUMN_NAME = SqlIdentifier.name("source_dummy");

    /**
     * SELECT 0 AS source_dummy FROM dual, shared by every dual replacement; createDualSource
     * declares its single column class as Integer.
     */
    private static final SelectOperator DUAL_QUERY = SqlOperators.select(
        ImmutableList.of(SqlOperators.assign(DUMMY_COLUMN_NAME, SqlExpressions.constant(0))), SqlOperators.dual());

    public FixedToSqlSourceVisitor(Source currentSource, SqlSourceId sqlSourceId, DatabaseType dbType, boolean wrap)
    {
        super(currentSource);
        Preconditions.checkNotNull(sqlSourceId, "sqlSourceId must not be null");
        Preconditions.checkNotNull(dbType, "dbType must not be null");
        this.sqlSourceId = sqlSourceId;
        this.dbType = dbType;
        this.wrap = wrap;

        this.constantCreator = CommonConstantCreator.getConstantCreator(dbType);

        this.removedSources = Lists.newArrayList();
        this.createdSources = Lists.newArrayList();
        this.failed = false;
    }

    public List<FixedDataSource> getRemovedSources()
    {
        return removedSources;
    }

    public List<SqlSourceWrapper> getCreatedSources()
    {
        return createdSources;
    }

    public boolean isFailed()
    {
        return failed;
    }

    /**
     * Expressions already marked as SQL are returned as they are, so the base visitor does not
     * descend into them.
     */
    @Override
    public SourceExpression visit(SourceExpression expression)
    {
        if (expression instanceof ISqlExpressionMarker)
            return expression;
        return super.visit(expression);
    }

    @Override
    public BooleanSourceExpression visit(BooleanSourceExpression expression)
    {
        if (expression instanceof ISqlExpressionMarker)
            return expression;
        return super.visit(expression);
    }

    @Override
    protected Source visitFixedDataSource(SourceIdentifier alias, List<SourceIdentifier> columns, List<Object[]> data)
    {
        // The base visitor has set the current source to the fixed source being dispatched here.
        FixedDataSource fixedDataSource = (FixedDataSource)getCurrentSource();

        if (failed)
            return fixedDataSource;

        // SQL column names in the same order as the values in each row.
        List<SqlIdentifier> sqlColumns =
            StreamSupport.stream(columns).map(SourceIdentifier::toSqlName).collect(Collectors.toList());
        SqlQuery query = null;
        // One class slot per column, sized from the first row; an empty data list makes
        // data.get(0) throw IndexOutOfBoundsException.
        List<Class<?>> columnClasses = Lists.newArrayList(Collections.nCopies(data.get(0).length, null));
        // Example: rows (1, "a") and (2, null) become SELECT 1 AS c1, 'a' AS c2 FROM dual UNION
        // ALL SELECT 2 AS c1, NULL AS c2 FROM dual.
        for (Object[] row : data)
        {
            ImmutableList.Builder<ColumnAssignment> selectList = ImmutableList.builderWithExpectedSize(row.length);
            for (int i = 0; i < row.length; ++i)
            {
                SqlExpression sqlValue;
                if (row[i] == null)
                    sqlValue = SqlExpressions.nullConstant();
                else {
                    // A column takes the class of its first non-null value; later values in that
                    // column are not checked against it.
                    if (columnClasses.get(i) == null)
                        columnClasses.set(i, row[i].getClass());
                    SqlConstantType type =
                        constantCreator.getType(ResultType.resultClassFromType(row[i].getClass()),
                            Iterators.singletonIterator(row[i]));
                    // The value's class has no SQL constant type, so the whole source is left
                    // unchanged, the partial query is dropped and nothing is recorded.
                    if (type == null) {
                        failed = true;
                        return fixedDataSource;
                    }
                    // The converter is applied through a raw Function so that the Object value can
                    // be passed to it.
                    sqlValue = SqlExpressions.constant(type.getSqlType(),
                        ((Function)type.getToSqlValue()).apply(row[i]));
                }
                selectList.add(SqlOperators.assign(sqlColumns.get(i), sqlValue));
            }

            SelectOperator selectOperator =
                SqlOperators.select(selectList.build(), SqlOperators.from(SqlOperators.dual()));
            // The first row's SELECT starts the query and each later row is appended with
            // unionAll.
            query = query == null ? selectOperator : query.unionAll(selectOperator);
        }

        // A column that is null in every row has no known class, which fails the whole source just
        // like an unsupported value.
        if (StreamSupport.stream(columnClasses).filter(Objects::isNull).iterator().hasNext()) {
            failed = true;
            return fixedDataSource;
        }

        // Recorded only after every value and column class check has passed.
        removedSources.add(fixedDataSource);
        // The new source keeps the fixed source's alias and uses the column classes found above.
        SqlSource sqlSource = Sources.sqlSource(alias, query, columnClasses, ImmutableList.of(), sqlSourceId);

        if (wrap) {
            SqlSourceWrapper sqlSourceWrapper = SqlSourceWrapper.wrap(sqlSource, dbType);
            createdSources.add(sqlSourceWrapper);
            return sqlSourceWrapper;
        }
        return sqlSource;
    }

    @Override
    protected Source visitDualSource()
    {
        // After a failure, dual sources stay plain dual sources and empty sources stay empty,
        // rather than SQL ones.
        if (failed)
            return Sources.dualSource();
        // The wrapper made here is not added to createdSources.
        return createDualSource();
    }

    @Override
    protected Source visitEmptySource(List<SourceExpression> visitedColumns)
    {
        if (failed)
            return super.visitEmptySource(visitedColumns);

        // A dual select with a false WHERE condition returns no rows but still counts as an SQL
        // source; visitedColumns is not used on this path.
        SqlSourceWrapper sqlSourceWrapper = createDualSource();
        sqlSourceWrapper.setWhereCondition(constantCreator.false_());
        return sqlSourceWrapper;
    }

    private SqlSourceWrapper createDualSource()
    {
        // Each call gets a random alias, so no two dual replacements share an identifier.
        return SqlSourceWrapper.wrap(
            Sources.sqlSource(SourceIdentifier.randomIdentifier(), DUAL_QUERY, ImmutableList.of(Integer.class),
                ImmutableList.of(), sqlSourceId), dbType);
    }

    /**
     * Runs the converter only below sources that have an entry in commonSqlSourceId, with wrap
     * off, and collects the sources each run replaced.
     */
    static class MultiSourceFixedToSqlSourceVisitor extends NonCloningSqlSourceVisitor
    {
        private final ISourceBaseContext context;
        private final Map<Source, SqlSourceId> commonSqlSourceId;
        private final List<FixedDataSource> removedSources;

        MultiSourceFixedToSqlSourceVisitor(
            ISourceBaseContext context, Map<Source, SqlSourceId> commonSqlSourceId)
        {
            Preconditions.checkNotNull(context, "context must not be null");
            Preconditions.checkNotNull(commonSqlSourceId, "commonSqlSourceId must not be null");
            this.context = context;
            this.commonSqlSourceId = commonSqlSourceId;
            this.removedSources = Lists.newArrayList();
        }

        @Override
        public Source visit(Source source)
        {
            // Looked up by the source object itself; sources without an entry are handed to
            // NonCloningSqlSourceVisitor.
            SqlSourceId sqlSourceId = commonSqlSourceId.get(source);
            if (sqlSourceId != null) {
                // A fresh converter for each mapped subtree, so a failure in one subtree does not
                // stop conversion in another, and that failure is not reported to the caller.
                FixedToSqlSourceVisitor fixedToSqlSourceVisitor =
                    new FixedToSqlSourceVisitor(source, sqlSourceId, context.getDbType(sqlSourceId), false);
                Source result = fixedToSqlSourceVisitor.visit(source);
                removedSources.addAll(fixedToSqlSourceVisitor.getRemovedSources());
                return result;
            }
            return super.visit(source);
        }

        public List<FixedDataSource> getRemovedSources()
        {
            return removedSources;
        }
    }
}
