/*
 * Gives fresh aliases to aliased sources whose alias is ambiguous in the tree. A first
 * SourceByAliasCollector pass reports the conflicting aliases, and if there are none the input is
 * returned unchanged. A second pass collects the top-level sources, which always keep their alias.
 * RenameAmbiguousAliasesVisitor then rebuilds the tree. Every other aliased source with a
 * conflicting alias is recreated under a generated "__rN" alias, and each alias.column reference
 * is resolved against the sources visible from its current source and rewritten to match. Each
 * aliased source is processed once through an identity memo, so a source and every reference to it
 * end up with the same alias.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.AliasedSource;
import com._1c.dmf.source.CustomSource;
import com._1c.dmf.source.FixedDataSource;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.RowNumeratorSource;
import com._1c.dmf.source.SimpleGroupBySource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.TableSource;
import com._1c.dmf.source.UnionSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Оптимизатор, который выполняет переименование источников, если есть неоднозначности
 * среди алиасов внутри дерева источника.
 */
public class AmbiguousAliasOptimizer implements ISourceOptimizer {
    @Override
    public Source optimizeSource(Source source) {
        SourceByAliasCollector conflictsCollector = new SourceByAliasCollector(false, true);
        conflictsCollector.visit(source);

        // With no conflicts the tree is returned as the same object, and nothing is rebuilt.
        Set<SourceIdentifier> conflictingAliases = conflictsCollector.getConflictingAliases();
        if (conflictingAliases.isEmpty()) {
            return source;
        }

        SourceByAliasCollector topLevelCollector = new SourceByAliasCollector(true);
        topLevelCollector.visit(source);
        // An identity set is used so a top-level source is recognised as that exact object, even
        // if another source is equal to it.
        Set<Source> topLevelSources = Sets.newIdentityHashSet();
        topLevelSources.addAll(topLevelCollector.getAliasToSource().values());

        return new RenameAmbiguousAliasesVisitor(source, conflictingAliases, topLevelSources).visit(source);
    }

    private static final class RenameAmbiguousAliasesVisitor extends VisitorWithCurrentSource {
        private final Set<SourceIdentifier> conflictingAliases;
        private final Set<Source> topLevelSources;

        /**
         * Карта, которая содержит соответствие исходных источников обработанным источникам.
         */
        private final IdentityHashMap<AliasedSource, AliasedSource> visitedSources;
        /**
         * Кэш видимых из источника источников по их алиасам.
         */
        private final IdentityHashMap<Source, Map<SourceIdentifier, Source>> visibleSources;

        /**
         * Grows once for each renamed source within one visitor instance. Because it is
         * pre-incremented, the first rename gets "__r1" and the third gets "__r3".
         */
        private int nextSourceNumber;

        private static final String ALIAS_PREFIX = "__r";

        private RenameAmbiguousAliasesVisitor(Source currentSource, Set<SourceIdentifier> conflictingAliases, Set<Source> topLevelSources) {
            super(currentSource);
            Preconditions.checkNotNull(conflictingAliases, "conflictingAliases must not be null");
            Preconditions.checkNotNull(topLevelSources, "topLevelSources must not be null");

            this.conflictingAliases = conflictingAliases;
            this.topLevelSources = topLevelSources;

            this.visitedSources = Maps.newIdentityHashMap();
            this.visibleSources = Maps.newIdentityHashMap();

            this.nextSourceNumber = 0;
        }

        @Override
        public Source visit(Source source) {
            // Aliased sources are routed through the memo, so a source reached again later, for
            // example through a second parent, resolves to the same rebuilt object.
            if (source instanceof AliasedSource) {
                // Источник с алиасом обрабатывается один раз и переименовывается при конфликте алиасов
                return getVisitedSource((AliasedSource) source);
            }

            return super.visit(source);
        }

        @Override
        protected SourceExpression visitAliasedColumnSourceExpression(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
            Map<SourceIdentifier, Source> currentVisibleSources = getVisibleSources();
            // Looks the alias up among the sources visible from the current source. An alias with
            // no visible source is reported as a SourceException, not left dangling.
            AliasedSource source = (AliasedSource) currentVisibleSources.get(sourceAlias);
            if (source == null) {
                throw new SourceException(String.format("Column %s.%s does not refer to any visible source", sourceAlias, columnName));
            }

            // Going through the memo makes the rewritten reference use the very alias given to the
            // source itself, even when the reference is visited before that source.
            sourceAlias = getVisitedSource(source).getAlias();

            return super.visitAliasedColumnSourceExpression(sourceAlias, columnName);
        }

        private AliasedSource getVisitedSource(AliasedSource source) {
            AliasedSource result;
            // The memo key is the original source by identity, and an entry is stored only after
            // the rebuilt subtree is complete.
            if ((result = visitedSources.get(source)) == null) {
                // super.visit is called directly, so the renamed source's children are visited
                // without returning into the AliasedSource branch of visit. That branch would only
                // come back to this method.
                result = (AliasedSource) super.visit(getRenamedSource(source));
                visitedSources.put(source, result);
            }

            return result;
        }

        private AliasedSource getRenamedSource(AliasedSource source) {
            // A source is renamed only if it is not top-level and its alias is among the
            // conflicting ones. Every other source keeps its alias.
            return !topLevelSources.contains(source) && conflictingAliases.contains(source.getAlias())
                    ? renameSource(source) : source;
        }

        private AliasedSource renameSource(AliasedSource source) {
            // Each call takes a new number, so two conflicting sources never receive the same
            // generated alias.
            SourceIdentifier alias = SourceIdentifier.sourceName(ALIAS_PREFIX + (++nextSourceNumber));

            // Each branch rebuilds the same kind of source, copying all the accessor values and
            // changing only the alias. The copied children are still the originals and are visited
            // afterwards by the caller.
            if (source instanceof SimpleGroupBySource) {
                SimpleGroupBySource simpleGroupBySource = (SimpleGroupBySource) source;
                return Sources.groupBySource(
                        alias,
                        simpleGroupBySource.getSource(),
                        simpleGroupBySource.getColumns(),
                        simpleGroupBySource.getGroupByColumns(),
                        simpleGroupBySource.getHaving()
                );
            }
            if (source instanceof UnionSource) {
                UnionSource unionSource = (UnionSource) source;
                return Sources.unionSource(alias, unionSource.isAll(), unionSource.getSources());
            }
            if (source instanceof TableSource) {
                TableSource tableSource = (TableSource) source;
                return Sources.tableSource(alias, tableSource.getTableName(), tableSource.getColumns(), tableSource.getColumnClasses());
            }
            if (source instanceof RowNumeratorSource) {
                RowNumeratorSource rowNumeratorSource = (RowNumeratorSource) source;
                return Sources.rowNumerator(
                        alias,
                        rowNumeratorSource.getSource(),
                        rowNumeratorSource.getWindow(),
                        rowNumeratorSource.getStartNumber()
                );
            }
            if (source instanceof SqlSource) {
                SqlSource sqlSource = (SqlSource) source;
                return Sources.sqlSource(alias, sqlSource.getSqlQuery(), sqlSource.getColumnClasses(), sqlSource.getParams(), sqlSource.getSqlSourceId());
            }
            if (source instanceof ProjectionSource) {
                ProjectionSource projectionSource = (ProjectionSource) source;
                return Sources.projectionSource(alias, projectionSource.getSource(), projectionSource.getColumns());
            }
            if (source instanceof FixedDataSource) {
                FixedDataSource fixedDataSource = (FixedDataSource) source;
                return Sources.fixedDataSource(alias, fixedDataSource.getColumns(), fixedDataSource.getData());
            }
            if (source instanceof CustomSource) {
                CustomSource customSource = (CustomSource) source;
                return Sources.customSource(alias,
                        customSource.getCustomSourceId(),
                        customSource.getColumns(),
                        customSource.getExternalExpressions(),
                        customSource.getCustomFilterExpression(),
                        customSource.getCustomData()
                );
            }

            // Reached only by an aliased source of a kind none of the branches above rebuild.
            throw new SourceException(String.format("Can't rename source %s", source.getClass()));
        }

        /**
         * Cached per current source by identity, so the collection runs once for each source that
         * contains column references. The collector visits the external sources first and then the
         * current source itself.
         */
        private Map<SourceIdentifier, Source> getVisibleSources() {
            Source currentSource = getCurrentSource();
            Map<SourceIdentifier, Source> result;
            if ((result = visibleSources.get(currentSource)) == null) {
                SourceByAliasCollector sourceByAliasCollector = new SourceByAliasCollector(true);
                for (Source source : getExternalSources()) {
                    sourceByAliasCollector.visit(source);
                }
                sourceByAliasCollector.visit(currentSource);

                result = sourceByAliasCollector.getAliasToSource();

                visibleSources.put(currentSource, result);
            }

            return result;
        }
    }
}
