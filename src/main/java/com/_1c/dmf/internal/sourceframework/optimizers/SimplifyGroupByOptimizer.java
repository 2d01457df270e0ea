/*
 * Rewrites each grouped source into a SimpleGroupBySource in three passes that must run in this
 * order. The first pass replaces every group-by node with a mutable wrapper that gets a random
 * alias and names its group-by expressions _0, _1 and so on. The second pass replaces group-by
 * expressions and aggregate functions found outside a wrapper with columns of that wrapper, adding
 * each new aggregate to it as a __N column. The third pass turns each wrapper into a
 * SimpleGroupBySource and folds a filter directly above one into its having condition.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.internal.sourceframework.DeeperSourceHelper;
import com._1c.dmf.source.GroupBySource;
import com._1c.dmf.source.SimpleGroupBySource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Превращает группировки в SimpleGroupBySource: выражения группировки и агрегатные функции,
 * ссылающиеся на сгруппированный источник, заменяются на колонки этого источника.
 */
public class SimplifyGroupByOptimizer implements ISourceOptimizer {
	
	@Override
	public Source optimizeSource(Source source) {
		ReplaceWithWrapperVisitor replaceWithWrapperVisitor = new ReplaceWithWrapperVisitor();
		// The visitor keeps every wrapper it creates; the later passes change these same objects,
		// so the list stays valid after the tree is rebuilt.
		source = replaceWithWrapperVisitor.visit(source);

		List<SimpleGroupBySourceWrapper> createdWrappers = replaceWithWrapperVisitor.getCreatedWrappers();
		// Maps each alias reachable inside a wrapper's grouped source to that wrapper, so an
		// aggregate can be routed by the aliases it uses.
		Map<SourceIdentifier, SimpleGroupBySourceWrapper> usedSourceToWrapper =
				getUsedSourceToWrapper(createdWrappers);
		Map<SourceExpression, ColumnSourceExpression> groupByColumnsMap = getGroupByColumnsMap(createdWrappers);
		// The whole tree is passed as the starting current source, which aggregates without column
		// references fall back to.
		source = new ConvertSourceExpressionVisitor(source, usedSourceToWrapper, groupByColumnsMap).visit(source);

		// The shared instance has no fields, so reusing it across calls carries nothing over.
		return FinalizeConversionVisitor.finalizeConversionVisitor().visit(source);
	}

	private static Map<SourceIdentifier, SimpleGroupBySourceWrapper> getUsedSourceToWrapper(
			List<SimpleGroupBySourceWrapper> wrappers) {
		Map<SourceIdentifier, SimpleGroupBySourceWrapper> result = Maps.newHashMap();
		for (SimpleGroupBySourceWrapper wrapper : wrappers) {
			for (SourceIdentifier alias : wrapper.getPossibleAliases()) {
				SimpleGroupBySourceWrapper oldWrapper;
				// put returns the previous owner. Aliases of one wrapper come from a set, so a
				// non-null result always means a second wrapper claims the alias.
				if ((oldWrapper = result.put(alias, wrapper)) != null)
					throw new SourceException(String.format("Alias %s ambiguous: %s and %s",
							alias, oldWrapper.source, wrapper.source));
			}
		}

		return result;
	}

	private static Map<SourceExpression, ColumnSourceExpression> getGroupByColumnsMap(
			List<SimpleGroupBySourceWrapper> wrappers) {
		Map<SourceExpression, ColumnSourceExpression> result = Maps.newHashMap();
		for (SimpleGroupBySourceWrapper wrapper : wrappers) {
			result.putAll(wrapper.getGroupByColumnsMap());
		}

		return result;
	}

	private static class ReplaceWithWrapperVisitor extends NonCloningSqlSourceVisitor {
		private final List<SimpleGroupBySourceWrapper> createdWrappers = Lists.newArrayList();

		public List<SimpleGroupBySourceWrapper> getCreatedWrappers() {
			return createdWrappers;
		}

		@Override
		protected Source visitGroupBySource(Source visitedSource, List<SourceExpression> groupByColumns) {
			SimpleGroupBySourceWrapper simpleGroupBySourceWrapper =
					new SimpleGroupBySourceWrapper(visitedSource, groupByColumns);
			createdWrappers.add(simpleGroupBySourceWrapper);

			return simpleGroupBySourceWrapper;
		}
	}

	private static class ConvertSourceExpressionVisitor extends VisitorWithCurrentSource {
		private final Map<SourceIdentifier, SimpleGroupBySourceWrapper> usedSourceToWrapper;
		private final Map<SourceExpression, ColumnSourceExpression> groupByColumnsMap;
		private final Set<SourceIdentifier> outerWrapperAliases;

		private ConvertSourceExpressionVisitor(
				Source currentSource,
				Map<SourceIdentifier, SimpleGroupBySourceWrapper> usedSourceToWrapper,
				Map<SourceExpression, ColumnSourceExpression> groupByColumnsMap) {
			super(currentSource);
			Preconditions.checkNotNull(usedSourceToWrapper, "usedSourceToWrapper must not be null");
			Preconditions.checkNotNull(groupByColumnsMap, "groupByColumnsMap must not be null");
			this.usedSourceToWrapper = usedSourceToWrapper;
			this.groupByColumnsMap = groupByColumnsMap;
			outerWrapperAliases = Sets.newHashSet();
		}

		@Override
		public Source visit(Source source) {
			// The wrapper's alias is marked while its own grouped source is visited, so
			// expressions inside that source are not replaced by columns of the same wrapper. The
			// mark is removed afterwards, so expressions outside still are.
			if (source instanceof SimpleGroupBySourceWrapper) {
				SimpleGroupBySourceWrapper simpleGroupBySourceWrapper = (SimpleGroupBySourceWrapper)source;
				outerWrapperAliases.add(simpleGroupBySourceWrapper.getAlias());
				simpleGroupBySourceWrapper.applyVisitor(this);
				outerWrapperAliases.remove(simpleGroupBySourceWrapper.getAlias());
				return simpleGroupBySourceWrapper;
			} else {
				return super.visit(source);
			}
		}

		@Override
		public SourceExpression visit(SourceExpression expression) {
			ColumnSourceExpression groupByColumn;
			// For example, if a.x is grouped by wrapper w as _0, then a.x above w becomes w._0,
			// while a.x inside w's source stays as it is.
			if ((groupByColumn = groupByColumnsMap.get(expression)) != null
					&& !outerWrapperAliases.contains(groupByColumn.getSourceAlias())) {
				return groupByColumn;
			} else {
				return super.visit(expression);
			}
		}

		@Override
		public SourceAggregateFunction visit(SourceAggregateFunction aggregateFunction) {
			// Aggregates are returned unchanged so their arguments are not rewritten to group-by
			// columns; visitAggregateFunctionExpression replaces the whole function with one
			// column instead.
			return aggregateFunction;
		}

		@Override
		protected SourceExpression visitAggregateFunctionExpression(
				SourceAggregateFunction visitedAggregateFunction) {
			UsedAliasesCollector usedAliasesCollector = new UsedAliasesCollector();
			usedAliasesCollector.visit(visitedAggregateFunction);
			Set<SourceIdentifier> usedAliases = usedAliasesCollector.getUsedAliases();

			SimpleGroupBySourceWrapper wrapper;
			// An aggregate with no column references is tied to the nearest source found below the
			// current one: an existing SimpleGroupBySource keeps default handling, a wrapper
			// receives the aggregate, and anything else is an error.
			if (usedAliases.isEmpty()) {

				Source currentSource = DeeperSourceHelper.getDeeperSource(getCurrentSource(), null);


				if (currentSource instanceof SimpleGroupBySource) {

					wrapper = null;
				} else if (currentSource instanceof SimpleGroupBySourceWrapper) {

					wrapper = (SimpleGroupBySourceWrapper)currentSource;
				} else {
					throw new SourceException(String.format("Aggregate function %s does not refer to %s",
							visitedAggregateFunction,
							currentSource));
				}
			} else {

				// The wrapper is chosen by whichever alias the set yields first, and every other
				// used alias must belong to the same wrapper. If the alias belongs to no wrapper,
				// the result is null and default handling applies.
				wrapper = usedSourceToWrapper.get(usedAliases.iterator().next());
				if (wrapper != null && !wrapper.getPossibleAliases().containsAll(usedAliases)) {
					throw new SourceException(String.format("Aggregate function %s does not refer to %s",
							visitedAggregateFunction,
							wrapper.source));
				}
			}

			if (wrapper == null) {
				return super.visitAggregateFunctionExpression(visitedAggregateFunction);
			} else {

				// Returns a column of the wrapper, reusing the existing __N name if an equal
				// aggregate was registered before.
				return wrapper.getColumn(visitedAggregateFunction);
			}
		}
	}

	private static class FinalizeConversionVisitor extends NonCloningSqlSourceVisitor {
		private static final FinalizeConversionVisitor INSTANCE = new FinalizeConversionVisitor();

		public static FinalizeConversionVisitor finalizeConversionVisitor() {

			return INSTANCE;
		}

		@Override
		public Source visit(Source source) {
			if (source instanceof SimpleGroupBySourceWrapper) {
				SimpleGroupBySourceWrapper simpleGroupBySourceWrapper = (SimpleGroupBySourceWrapper)source;
				simpleGroupBySourceWrapper.applyVisitor(this);
				// The inner source is finalized first, so nested wrappers become
				// SimpleGroupBySource before this one is frozen.
				return simpleGroupBySourceWrapper.toSimpleGroupBySource();
			} else {
				return super.visit(source);
			}
		}

		@Override
		protected Source visitFilteredSource(Source visitedSource, BooleanSourceExpression filter) {
			if (visitedSource instanceof SimpleGroupBySource) {
				SimpleGroupBySource simpleGroupBySource = (SimpleGroupBySource)visitedSource;
				// With no existing having, the filter becomes the having; otherwise the two are
				// joined with AND. Alias, columns and group-by columns are carried over unchanged.
				BooleanSourceExpression newHaving = simpleGroupBySource.getHaving() == null
						? filter
						: SourceExpressions.and(simpleGroupBySource.getHaving(), filter);
				return Sources.groupBySource(simpleGroupBySource.getAlias(),
						simpleGroupBySource.getSource(),
						simpleGroupBySource.getColumns(),
						simpleGroupBySource.getGroupByColumns(),
						newHaving);
			} else {
				return super.visitFilteredSource(visitedSource, filter);
			}
		}
	}

	/**
	 * Временная обёртка над группировкой; в конце заменяется на SimpleGroupBySource.
	 */
	private static final class SimpleGroupBySourceWrapper extends Source {
		private final SourceIdentifier alias;
		/**
		 * Not final because each pass replaces it through applyVisitor.
		 */
		private Source source;
		private final List<SourceIdentifier> columnNames; // имена агрегатных колонок (вида __<номер>)
		private final List<SourceAggregateFunction> columnExpressions; // их выражения
		/**
		 * Keyed by aggregate equality, so the same aggregate used twice yields one column.
		 */
		private final Map<SourceAggregateFunction, SourceIdentifier> columnToName;
		private final List<SourceIdentifier> groupByColumnNames; // имена для колонок (вида _<номер>)
		private final List<SourceExpression> groupByColumnExpressions; // выражения для колонок
		private final Map<SourceExpression, ColumnSourceExpression> groupByColumnsMap;
		/**
		 * Computed once at construction from the grouped source as it stood in the first pass.
		 */
		private final Set<SourceIdentifier> possibleAliases;

		private SimpleGroupBySourceWrapper(Source source, List<SourceExpression> groupByColumnExpressions) {
			Preconditions.checkNotNull(source, "source must not be null");
			Preconditions.checkNotNull(groupByColumnExpressions, "groupByColumnExpressions must not be null");
			// A random alias keeps the new columns from clashing with aliases already in the tree.
			this.alias = SourceIdentifier.randomIdentifier();
			this.source = source;
			this.columnNames = Lists.newArrayList();
			this.columnExpressions = Lists.newArrayList();
			this.columnToName = Maps.newHashMap();
			this.groupByColumnNames = Lists.newArrayList();
			this.groupByColumnExpressions = Lists.newArrayList();
			this.groupByColumnsMap = Maps.newHashMap();

			// Names use the position in the original list, so gaps can occur. For example,
			// [constant, a.x, b.y] gives only _1 and _2, because the constant refers to no alias
			// and is neither named nor mapped.
			for (int i = 0; i < groupByColumnExpressions.size(); i++) {
				SourceExpression groupByColumnExpression = groupByColumnExpressions.get(i);
				UsedAliasesCollector usedAliasesCollector = new UsedAliasesCollector();
				usedAliasesCollector.visit(groupByColumnExpression);
				if (!usedAliasesCollector.getUsedAliases().isEmpty()) {
					SourceIdentifier name = SourceIdentifier.sourceName("_" + i);
					this.groupByColumnNames.add(name);
					this.groupByColumnExpressions.add(groupByColumnExpression);
					this.groupByColumnsMap.put(groupByColumnExpression, SourceExpressions.column(this.alias, name));
				}
			}

			// The collector runs in visible-only mode. It records named sources without entering
			// them, except RowNumeratorSource, and it fails on any nested GroupBySource.
			this.possibleAliases = collectPossibleAliases(source);
		}

		public void applyVisitor(NonCloningSqlSourceVisitor visitor) {
			source = visitor.visit(source);
		}

		public SimpleGroupBySource toSimpleGroupBySource() {
			// Aggregate columns appear in the order they were first registered. No having is set
			// here; the finalize pass adds one when a filter sits above.
			return Sources.groupBySource(alias, source, Sources.orderedColumns(columnNames, columnExpressions),
					Sources.orderedColumns(groupByColumnNames, groupByColumnExpressions));
		}

		public SourceIdentifier getAlias() {
			return alias;
		}

		public Map<SourceExpression, ColumnSourceExpression> getGroupByColumnsMap() {
			return groupByColumnsMap;
		}

		public Set<SourceIdentifier> getPossibleAliases() {
			return possibleAliases;
		}

		public ColumnSourceExpression getColumn(SourceAggregateFunction aggregateFunction) {
			return SourceExpressions.column(alias, getAggregateColumn(aggregateFunction));
		}

		private SourceIdentifier getAggregateColumn(SourceAggregateFunction aggregateFunction) {
			SourceIdentifier result;
			if ((result = columnToName.get(aggregateFunction)) == null) {
				// The name comes from the current count: the first new aggregate is __0, the next
				// __1.
				result = SourceIdentifier.sourceName("__" + columnNames.size());
				columnExpressions.add(aggregateFunction);
				columnNames.add(result);
				columnToName.put(aggregateFunction, result);
			}

			return result;
		}

		private static Set<SourceIdentifier> collectPossibleAliases(Source source) {
			SourceByAliasCollector sourceByAliasCollector = new CollectorWithChecks(source);
			sourceByAliasCollector.visit(source);
			return sourceByAliasCollector.getAliasToSource().keySet();
		}

		private static final class CollectorWithChecks extends SourceByAliasCollector {
			private final Source baseSource;

			private CollectorWithChecks(Source baseSource) {
				super(true);
				Preconditions.checkNotNull(baseSource, "baseSource must not be null");
				this.baseSource = baseSource;
			}

			@Override
			public Void visit(Source source) {
				if (source instanceof GroupBySource) {
					// This check runs before the super call, so a GroupBySource anywhere the
					// visible walk reaches is rejected, even one without an alias.
					throw new SourceException(String.format("Base grouped source %s contains groupBySource %s. "
							+ "Use projection", baseSource, source));
				}

				return super.visit(source);
			}
		}
	}

}
