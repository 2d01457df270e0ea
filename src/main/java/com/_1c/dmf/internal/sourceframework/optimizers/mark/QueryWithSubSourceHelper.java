/*
 * Tries to turn a sub query used inside an expression into SQL that runs within the current SQL
 * source, and falls back to ordinary marking when it cannot. tryMarkQueryWithSubSource asks
 * tryGetSubSource to clone, mark and collapse the sub query into a single SqlSourceWrapper. If
 * that wrapper has the main source's SqlSourceId, its parameter expressions are marked and
 * substituted into its select query by TransformSelectSqlVisitor. The caller's construct lambda
 * then wraps the result into a marker on the main source. Every fallback path returns
 * expressionConstruct applied to an ordinary visit of the original sub query.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark;

import com._1c.dmf.internal.sourceframework.DeeperSourceHelper;
import com._1c.dmf.internal.sourceframework.optimizers.CloneSqlSourceWrapperVisitor;
import com._1c.dmf.internal.sourceframework.optimizers.FixedToSqlSourceVisitor;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlColumnMarker;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.SimpleSqlOptimizeVisitor;
import com._1c.dmf.internal.sourceframework.optimizers.SqlSourceWrapper;
import com._1c.dmf.internal.sourceframework.optimizers.VisitorWithCurrentSource;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sqlframework.visitor.CloneSqlVisitor;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import java8.util.function.Function;

/**
 * Holds only static helpers; the private constructor below prevents instances.
 */
final class QueryWithSubSourceHelper {
    private QueryWithSubSourceHelper() {
    }

    /**
     * Пытаемся оптимизировать запрос, обернувшись в подзапросы.
     * @param markVisitor обходчик с которым пытаемся оптимизировать
     * @param canCreateColumns Является ли запрос используемым в запросе
     * @param resultType Тип полученного выражения или null если нужно вычислить самим
     * @param isBooleanSourceExpression Является ли выражение булевым
     * @param initialSubSource запрос, из которого пытаемся убрать подзапрос
     * @param construct Лямбда построения результата обхода текущего источника, который менялся подзапросом
     * @param expressionConstruct Лямбда визитора, который мы вызовем если оптимизировать не вышло
     * @return очередной вычисленный источник в виде {@link SourceExpression} обрабатывая {@link MarkVisitor#visit(Source)}
     */
    static SourceExpression tryMarkQueryWithSubSource(
            MarkVisitor markVisitor,
            boolean canCreateColumns,
            @Nullable ResultType resultType,
            boolean isBooleanSourceExpression,
            Source initialSubSource,
            Function<SelectOperator, SqlExpression> construct,
            Function<Source, SourceExpression> expressionConstruct
    ) {
        // The visitor's current source is resolved through DeeperSourceHelper before the type
        // check. The rewrite goes on only if the result is a SqlSourceWrapper and the visitor may
        // select columns.
        Source currentSource = DeeperSourceHelper.getDeeperSource(markVisitor.getCurrentSource(), null);
        if (currentSource instanceof SqlSourceWrapper && markVisitor.canSelectColumns()) {
            SqlSourceWrapper mainSource = (SqlSourceWrapper) currentSource;
            // tryGetSubSource works on clones, so initialSubSource stays usable by the fallback
            // paths below.
            SqlSourceWrapper subSource = tryGetSubSource(markVisitor, canCreateColumns, initialSubSource, mainSource);
            // A null result or a SqlSourceId that differs from the main source's skips the rewrite
            // and goes to the fallback at the end of this branch.
            if (subSource != null && subSource.getSqlSourceId().equals(mainSource.getSqlSourceId())) {
                // The visitor for parameter expressions gets a copy of the alias map, so entries
                // added through it cannot reach the outer visitor's map.
                MarkVisitor visitor = new MarkVisitor(
                        subSource,
                        markVisitor.getContext(),
                        Maps.newHashMap(markVisitor.getAliasToSource()),
                        mainSource.getAlias(),
                        canCreateColumns
                );
                // Parameter names and parameter expressions are read as parallel lists by index. A
                // parameter whose expression does not become an ISqlExpressionMarker is left out
                // of the map. If its name appears in the select query, the substitution below
                // fails and the whole rewrite falls back.
                Map<SqlIdentifier, SqlExpression> paramNameToExpression = Maps.newHashMap();
                for (int i = 0; i < subSource.getParamNames().size(); i++) {
                    SourceExpression result = visitor.visit(subSource.getParamExpressions().get(i));
                    if (result instanceof ISqlExpressionMarker) {
                        paramNameToExpression.put(
                                subSource.getParamNames().get(i),
                                ((ISqlExpressionMarker) result).getSqlExpression()
                        );
                    }
                }
                TransformSelectSqlVisitor transformSelectSqlVisitor =
                        new TransformSelectSqlVisitor(paramNameToExpression);
                // The first pass over the select query alone only checks that every parameter can
                // be substituted. Its cloned result is discarded, so a failure here leaves
                // subSource unchanged before the fallback.
                transformSelectSqlVisitor.visit(subSource.getSelectQuery());
                if (transformSelectSqlVisitor.isFailed()) {
                    return expressionConstruct.apply(markVisitor.visit(initialSubSource));
                }
                // The visitor is applied to the sub source itself only after the check passes. The
                // failed flag is never reset, so it is still false at this point.
                subSource.applyVisitor(transformSelectSqlVisitor);
                // A failure now means a parameter missing from the map occurs outside the select
                // query. subSource may already be partly changed, so this is reported as an
                // exception rather than a fallback.
                if (transformSelectSqlVisitor.isFailed()) {
                    throw new SourceException(String.format(
                            "TransformSelectSqlVisitor succeed on select query, but failed on source %s",
                            subSource
                    ));
                }
                // When the caller gives no type, the type of the sub source's only column is used.
                if (resultType == null) {
                    resultType = subSource.getOnlyColumn().getResultType();
                }
                // The caller's construct lambda wraps the rewritten select query into the SQL for
                // the current expression.
                SqlExpression appliedExpression = construct.apply(subSource.getSelectQuery());
                // A boolean expression is converted here using the main source's database type. It
                // is turned back into a boolean expression at the return, through
                // visitCastToBoolSourceExpression.
                if (isBooleanSourceExpression) {
                    appliedExpression = MarkVisitor.convertFromBoolean(
                            appliedExpression,
                            markVisitor.getDbType(mainSource)
                    );
                }
                SourceExpression marker = Markers.createMarker(appliedExpression, resultType, mainSource);
                // The cast relies on createMarker returning an ISqlColumnMarker when it is given a
                // main source.
                ISqlColumnMarker columnMarker = (ISqlColumnMarker) marker;
                // When columns may be created, the marker is saved as a column of the main source.
                // Otherwise it gets a source-level fallback built from an ordinary visit of the
                // original sub query.
                if (canCreateColumns) {
                    mainSource.saveColumn(columnMarker);
                } else {
                    columnMarker.setSourceExpression(
                            expressionConstruct.apply(markVisitor.visit(initialSubSource))
                    );
                }
                return isBooleanSourceExpression ? markVisitor.visitCastToBoolSourceExpression(marker) : marker;
            }
            // The sub query could not be reduced to the main source's SQL source, so it is marked
            // the ordinary way.
            return expressionConstruct.apply(
                    markVisitor.visit(initialSubSource)
            );
        }
        // The current source is not a SQL source, or columns cannot be selected, so the same
        // ordinary marking is used.
        return expressionConstruct.apply(
                markVisitor.visit(initialSubSource)
        );
    }

    /**
     * Пытается привести подзапрос к SQL источнику относительно основного источника
     * @param markVisitor обходчик с которым пытаемся оптимизировать
     * @param canCreateColumns Является ли запрос используемым в запросе
     * @param querySubSource подзапрос, который пытаемся привести
     * @param mainSource основной источник, относительно которого пытаемся привести подзапрос
     * @return полученный SQL источник, либо null, если не вышло
     */
    @Nullable
    private static SqlSourceWrapper tryGetSubSource(
            MarkVisitor markVisitor,
            boolean canCreateColumns,
            Source querySubSource,
            SqlSourceWrapper mainSource
    ) {
        // клонируем источники подзапроса
        Map<SourceIdentifier, SqlSourceWrapper> newAliasToSource = Maps.newHashMap(markVisitor.getAliasToSource());
        // The sub query is cloned against a copy of the alias map. The marking and optimizing
        // below then work on these clones and on newAliasToSource.
        querySubSource = new CloneSqlSourceWrapperVisitor(
                newAliasToSource
        ).visit(querySubSource);
        // попробуем пометить текущий запрос
        MarkVisitor innerVisitor = new MarkVisitor(
                querySubSource,
                markVisitor.getContext(),
                newAliasToSource,
                mainSource.getAlias(),
                canCreateColumns
        );
        // The inner visitor marks the cloned sub query relative to the main source's alias. It
        // shares newAliasToSource with the clone step.
        querySubSource = innerVisitor.visit(querySubSource);
        // попробуем схлопнуть запрос
        SimpleSqlOptimizeVisitor simpleSqlOptimizeVisitor = new SimpleSqlOptimizeVisitor(
                markVisitor.getContext(),
                mainSource.getAlias()
        );
        simpleSqlOptimizeVisitor.setAliasToSource(newAliasToSource);
        // The simple optimizer gets the same alias map and tries to collapse the marked query,
        // which may already yield a SqlSourceWrapper.
        querySubSource = simpleSqlOptimizeVisitor.visit(querySubSource);
        // если внешних источников нет, пробуем убрать внутренние источники
        if (!(querySubSource instanceof SqlSourceWrapper) && markVisitor.getExternalSourceAlias() == null) {
            // The converter targets the main source's SqlSourceId and database type. It runs only
            // when the outer visitor has no external source alias.
            FixedToSqlSourceVisitor fixedToSqlSourceVisitor = new FixedToSqlSourceVisitor(
                    querySubSource,
                    mainSource.getSqlSourceId(),
                    markVisitor.getDbType(mainSource),
                    true
            );
            querySubSource = ((VisitorWithCurrentSource) fixedToSqlSourceVisitor).visit(querySubSource);
            // Sources created by the converter are handed to the outer visitor before the failure
            // check, so they are registered even when the conversion failed.
            markVisitor.addNewSources(fixedToSqlSourceVisitor.getCreatedSources());
            // After a successful conversion, the result is collapsed and then marked again by the
            // same visitors as in the first pass.
            if (!fixedToSqlSourceVisitor.isFailed()) {
                querySubSource = simpleSqlOptimizeVisitor.visit(querySubSource);
                querySubSource = innerVisitor.visit(querySubSource);
            }
        }
        // Any result other than a SqlSourceWrapper counts as failure and yields null.
        return querySubSource instanceof SqlSourceWrapper ? (SqlSourceWrapper) querySubSource : null;
    }

    /**
     * Визитор, который заменяет параметр в запросе на соответствующий sql запрос.
     */
    private static class TransformSelectSqlVisitor extends CloneSqlVisitor {
        /**
         * Отображение имен параметров, которые хранятся в запросе, на sql запросы, которыми нужно заменить
         */
        private final Map<SqlIdentifier, SqlExpression> paramNameToExpression;
        /**
         * Встретили ошибку при визите
         */
        private boolean failed;

        private TransformSelectSqlVisitor(Map<SqlIdentifier, SqlExpression> paramNameToExpression) {
            // The map is kept by reference, and a null map is rejected at construction.
            Preconditions.checkNotNull(paramNameToExpression, "paramNameToExpression must not be null");
            this.paramNameToExpression = paramNameToExpression;
            this.failed = false;
        }

        /**
         * @return Встретили ошибку при визите
         */
        public boolean isFailed() {
            return failed;
        }

        /**
         * A known parameter is replaced by its SQL expression from the map. An unknown one sets
         * the sticky failed flag but still returns the default result, so the traversal finishes
         * and the caller checks isFailed. Example: with a map holding only p1, a query using p1
         * and p2 gets p1 replaced, keeps p2 and reports failure.
         */
        @Override
        protected SqlExpression visitParamSqlExpression(SqlIdentifier visitedParamName) {
            if (paramNameToExpression.containsKey(visitedParamName)) {
                return paramNameToExpression.get(visitedParamName);
            }
            failed = true;
            return super.visitParamSqlExpression(visitedParamName);
        }
    }
}
