/*
 * Rewrites a source tree so that expressions computable without row data become constants,
 * filters, joins, limits, unions and projections that can yield no rows become empty sources, and
 * equality filters on a custom source's filterable columns become that source's filter parameters.
 * optimizeSource runs FixedExpressionOptimizeVisitor once and, while that pass recorded aliases of
 * empty sources and the result is not itself empty, runs FixEmptySourceVisitor to turn column
 * references to those aliases into NULL and drop empty join sides, then runs the first visitor
 * again. Both visitors send every expression visit through a ConvertHelper, which folds a subtree
 * into a constant by building a function for it and applying it to an InapplicableRow. The first
 * visitor also keeps a stack of flags, one per expression nesting level, that forbids creating
 * empty sources at a level where an SQL or table source of certain database types was seen.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.AndExpressionSplitterBase;
import com._1c.dmf.internal.sourceframework.ISourceBaseContext;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ProjectionSourceEngine;
import com._1c.dmf.internal.sourceframework.expression.ISourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.expression.ScalarSourceExpressionFunction;
import com._1c.dmf.internal.sourceframework.types.TypeGetter;
import com._1c.dmf.source.CustomSource;
import com._1c.dmf.source.DistinctSource;
import com._1c.dmf.source.EmptySource;
import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.ProjectionSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.UnionSource;
import com._1c.dmf.source.expression.AssertSourceExpression;
import com._1c.dmf.source.expression.BinarySourceExpression;
import com._1c.dmf.source.expression.BooleanConstSourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.CastArraySourceExpression;
import com._1c.dmf.source.expression.CastNumericSourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.ComposeSourceExpression;
import com._1c.dmf.source.expression.ConstSourceExpression;
import com._1c.dmf.source.expression.CreateUUIDSourceExpression;
import com._1c.dmf.source.expression.EqSourceExpression;
import com._1c.dmf.source.expression.FunctionSourceExpression;
import com._1c.dmf.source.expression.GuardedValueSourceExpression;
import com._1c.dmf.source.expression.NullSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import java8.util.function.Function;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.threeten.bp.temporal.ChronoField;

/**
 * Оптимизирует источники с фиксированными данными: <br/>
 * 1. Подставляет константные выражения в выражения источника <br/>
 * 2. Подставляет константные фильтры, значения-константы вместо полей и т.п. <br/>
 * 3. Для настраиваемых источников, где фильтрация осуществляется по фиксированным полям --- преобразовывает фильтры в
 * данные параметры источника <br/>
 * 4. Создаёт пустые источники в тех местах, где необходимо <br/>
 */
public class FixedDataOptimizer implements ISourceOptimizer
{
	/**
	 * Supplies settings, custom source descriptors and the database type of each SQL source id.
	 */
	private final ISourceBaseContext context;

	public FixedDataOptimizer(ISourceBaseContext context)
	{
		Preconditions.checkNotNull(context, "context must not be null");
		this.context = context;
	}

	@Override
	public Source optimizeSource(Source source)
	{
		// Both visitors are built once from the original source and reused in every pass; each
		// prepare call resets their per-pass state before a visit.
		FixedExpressionOptimizeVisitor fixedExpressionOptimizeVisitor = new FixedExpressionOptimizeVisitor(context,
			source);
		FixEmptySourceVisitor fixEmptySourceVisitor = new FixEmptySourceVisitor(context.getSettings(), source);
		fixedExpressionOptimizeVisitor.prepare();
		source = fixedExpressionOptimizeVisitor.visit(source);
		if (!(source instanceof EmptySource))
		{
			// The loop stops when a pass records no empty-source aliases, or when the whole result
			// has become empty and there is nothing left to fix.
			while (!(source instanceof EmptySource)
				&& !fixedExpressionOptimizeVisitor.getEmptySourceAliases().isEmpty())
			{
				// FixEmptySourceVisitor holds a reference to the same alias set, so it must finish
				// its visit before fixedExpressionOptimizeVisitor.prepare clears that set.
				fixEmptySourceVisitor.prepare(fixedExpressionOptimizeVisitor.getEmptySourceAliases());
				source = fixEmptySourceVisitor.visit(source);
				fixedExpressionOptimizeVisitor.prepare();
				source = fixedExpressionOptimizeVisitor.visit(source);
			}
		}
		return source;
	}

	/**
	 * NULL cast to boolean; a filter or join condition equal to it rejects every row, so it is
	 * handled like constant false.
	 */
	private static final BooleanSourceExpression NULL_BOOLEAN = SourceExpressions
		.castToBool(SourceExpressions.null_());

	/**
	 * ConvertHelper never tries to evaluate a result of one of these classes, even when its
	 * operands are constants; the lookup uses the exact runtime class, so subclasses are not
	 * matched.
	 */
	private static final Set<Class<? extends SourceExpression>> INCONVERTIBLE_EXPRESSIONS = ImmutableSet.of(

		// special functions
		CastNumericSourceExpression.class, CastArraySourceExpression.class, ComposeSourceExpression.class,
		CreateUUIDSourceExpression.class, FunctionSourceExpression.class, AssertSourceExpression.class,
		GuardedValueSourceExpression.class);

	/**
	 * Main pass: folds constant expressions and replaces sources that can produce no rows with
	 * empty sources, recording their aliases.
	 */
	private static class FixedExpressionOptimizeVisitor extends NonCloningSqlSourceVisitor
	{
		private final ISourceBaseContext context;
		private final ConvertHelper convertHelper;
		private final TypeGetter typeGetter;
		/**
		 * Aliases of the columns of every empty source created or visited in the current pass;
		 * optimizeSource reads it to decide whether another pass is needed.
		 */
		private final Set<SourceIdentifier> emptySourceAliases;
		/**
		 * One entry per expression nesting level above a root entry; the top entry is cleared when
		 * a restricted SQL or table source is visited, and on leaving a level a cleared entry
		 * clears its parent too.
		 */
		private final List<Boolean> canCreateEmptySourceStack;

		FixedExpressionOptimizeVisitor(ISourceBaseContext context, Source source)
		{
			Preconditions.checkNotNull(context, "context must not be null");
			this.context = context;
			// The lambdas call the base class's visit, so the helper runs the ordinary traversal
			// of a node without re-entering the visit overrides of this class for that same node.
			convertHelper = ConvertHelper.create(context.getSettings(), source, true, expression -> super.visit(
				expression), expression -> super.visit(expression));
			typeGetter = TypeGetter.create(source);
			emptySourceAliases = Sets.newHashSet();
			canCreateEmptySourceStack = Lists.newArrayList();
		}

		/**
		 * Must be called before each visit: resets the helper's stacks, forgets last pass's
		 * aliases and leaves a single root entry that allows empty sources.
		 */
		private void prepare()
		{
			convertHelper.prepare();
			emptySourceAliases.clear();

			canCreateEmptySourceStack.clear();
			canCreateEmptySourceStack.add(true);
		}

		public Set<SourceIdentifier> getEmptySourceAliases()
		{
			return emptySourceAliases;
		}

		@Override
		public Source visit(Source source)
		{
			// A chain of nested filters is collapsed: each filter's expressions are gathered
			// through SimpleAndCollector, the innermost non-filter source is visited once, and the
			// visited expressions are handled together as one list.
			if (source instanceof FilteredSource)
			{
				SimpleAndCollector simpleAndCollector = new SimpleAndCollector();
				do
				{
					FilteredSource filteredSource = (FilteredSource) source;
					simpleAndCollector.process(filteredSource.getFilter());
					source = filteredSource.getSource();
				}
				while (source instanceof FilteredSource);
				return visitFilteredSource(visit(source), StreamSupport
					.stream(simpleAndCollector.getLeftExpressions())
					.map(expression -> visit(expression))
					.collect(Collectors.toList()));
			}
			return super.visit(source);
		}

		@Override
		protected Source visitDistinctSource(Source visitedSource)
		{
			// One DISTINCT layer directly under this one is dropped, since applying DISTINCT twice
			// gives the same rows.
			visitedSource = removeDistinct(visitedSource);
			if (visitedSource instanceof UnionSource)
			{
				// DISTINCT над UNION ALL равносилен простому UNION.
				UnionSource unionSource = (UnionSource) visitedSource;
				if (unionSource.isAll())
				{
					return Sources
						.unionSource(unionSource.getAlias(), false,
							unionSource.getSources());
				}
				else
				{
					// A union without ALL already removes duplicates, so no DISTINCT is added.
					return unionSource;
				}
			}
			else if (visitedSource instanceof EmptySource)
			{
				return visitedSource;
			}
			else
			{
				return super.visitDistinctSource(visitedSource);
			}
		}

		@Override
		protected Source visitEmptySource(List<SourceExpression> visitedColumns)
		{
			// Empty sources already in the tree record their aliases as well; the cast expects
			// every column of an empty source to be a ColumnSourceExpression.
			saveEmptySourceAliases(Lists.transform(visitedColumns, ColumnSourceExpression.class::cast));
			return super.visitEmptySource(visitedColumns);
		}

		private Source visitFilteredSource(Source visitedSource, List<BooleanSourceExpression> filters)
		{
			if (visitedSource instanceof EmptySource)
			{
				return visitedSource;
			}

			// An ordering directly under the filters is lifted off and put back above the rebuilt
			// filters, so the filters sit right on the source and a custom source beneath can be
			// recognised.
			ImmutableList<OrderedSource.OrderBy> order;
			if (visitedSource instanceof OrderedSource)
			{
				OrderedSource orderedSource = (OrderedSource) visitedSource;
				visitedSource = orderedSource.getSource();
				order = orderedSource.getOrder();
			}
			else
			{
				order = null;
			}

			for (int i = 0; i < filters.size(); i++)
			{
				BooleanSourceExpression filter = filters.get(i);
				// NULL as a condition lets no row through, the same as false.
				if (NULL_BOOLEAN.equals(filter))
				{
					filter = SourceExpressions.constant(false);
				}

				// A false expression empties the filter where empty sources are allowed; otherwise
				// all remaining filters are replaced by a single constant false. A true expression
				// is removed by moving the last element into its slot and shrinking the list, and
				// i-- rechecks the moved element; e.g. [a, TRUE, b] becomes [a, b]. List order is
				// not kept.
				if (filter instanceof BooleanConstSourceExpression)
				{
					if (!((BooleanConstSourceExpression) filter).getValue())
					{
						if (canCreateEmptySource())
						{
							return createEmptySource(typeGetter.getColumns(visitedSource));
						}
						else
						{
							filters = Lists.<BooleanSourceExpression>newArrayList(
								SourceExpressions.constant(false));
							break;
						}
					}
					else
					{
						filters.set(i, filters.get(filters.size() - 1));
						filters.remove(filters.size() - 1);
						i--;
					}
				}
			}

			// Pushes equalities down into a custom source as its filter parameters, but only when
			// it has no custom filter expression yet and its descriptor lists column sets that may
			// be filtered.
			if (visitedSource instanceof CustomSource)
			{
				CustomSource customSource = (CustomSource) visitedSource;

				List<Set<SourceIdentifier>> possibleFilters = context.getCustomSources()
					.get(customSource.getCustomSourceId()).getFilterableColumns();
				if (customSource.getCustomFilterExpression() == null && !possibleFilters.isEmpty())
				{
					// For each equality, a side that is a column of this custom source, whose
					// other side does not refer to that source, contributes the column name; sides
					// that do not qualify yield null, which is removed below.
					Set<SourceIdentifier> filterableColumns = Sets.newHashSet();
					StreamSupport.stream(filters)
						.filter(EqSourceExpression.class::isInstance)
						.map(EqSourceExpression.class::cast)
						.forEach(filter ->
							{
								filterableColumns.add(getFilterableColumnName(
									customSource.getAlias(),
									filter.getLeftExpression(),
									filter.getRightExpression()));
								filterableColumns.add(getFilterableColumnName(
									customSource.getAlias(),
									filter.getRightExpression(),
									filter.getLeftExpression()));
							}
						);

					filterableColumns.remove(null);

					Set<SourceIdentifier> usedFilter = null;
					// The first column set fully covered by the equality columns is used (the
					// intersection has the set's whole size); e.g. with sets [{a, b}, {c}] and
					// equalities on b and c, {c} is chosen.
					for (Set<SourceIdentifier> possibleFilter : possibleFilters)
					{
						if (Sets.intersection(possibleFilter, filterableColumns).size() == possibleFilter.size())
						{
							// A copy is taken because tryAddToCustomFilterExpression removes each
							// bound column from it; the descriptor's own set stays untouched.
							usedFilter = Sets.newHashSet(possibleFilter);
							break;
						}
					}

					if (usedFilter != null)
					{
						ImmutableList.Builder<SourceIdentifier> filterColumnNames = ImmutableList.builder();
						ImmutableList.Builder<SourceExpression> filterValues = ImmutableList.builder();
						// Each equality that binds a column is removed from the filters with the
						// same swap-and-shrink step; both sides are tried, so either a = value or
						// value = a works.
						for (int i = 0; i < filters.size(); i++)
						{
							if (filters.get(i) instanceof EqSourceExpression)
							{
								EqSourceExpression eqSourceExpression = (EqSourceExpression) filters.get(i);
								boolean usedThisFilter = false;

								if (eqSourceExpression.getLeftExpression() instanceof ColumnSourceExpression
									&& tryAddToCustomFilterExpression(filterColumnNames, filterValues,
										customSource.getAlias(), usedFilter,
										(ColumnSourceExpression) eqSourceExpression.getLeftExpression(),
										eqSourceExpression.getRightExpression()))
								{
									usedThisFilter = true;
								}
								if (eqSourceExpression.getRightExpression() instanceof ColumnSourceExpression
									&& tryAddToCustomFilterExpression(filterColumnNames, filterValues,
										customSource.getAlias(), usedFilter,
										(ColumnSourceExpression) eqSourceExpression.getRightExpression(),
										eqSourceExpression.getLeftExpression()))
								{
									usedThisFilter = true;
								}

								if (usedThisFilter)
								{
									filters.set(i, filters.get(filters.size() - 1));
									filters.remove(filters.size() - 1);
									i--;
								}
							}
						}

						// A new custom source is built with the bound columns and values as its
						// ordered filter columns; all other attributes are carried over.
						visitedSource = Sources
							.customSource(customSource.getAlias(), customSource.getCustomSourceId(),
								customSource.getColumns(),
								customSource.getExternalExpressions(),
								Sources.orderedColumns(filterColumnNames.build(),
									filterValues.build()),
								customSource.getCustomData());
					}
				}
			}

			Source filteredSource = visitedSource;
			// Remaining filters are wrapped from the last to the first, so filters[0] ends up
			// outermost.
			for (int i = filters.size() - 1; i >= 0; i--)
			{
				filteredSource = Sources.filteredSource(filteredSource, filters.get(i));
			}

			if (order == null)
			{
				return filteredSource;
			}
			else
			{
				return Sources.orderedSource(filteredSource, order);
			}
		}

		/**
		 * True when no column of the given alias occurs in the expression, as gathered by
		 * UsedAliasesCollector; a value depending on the custom source's own row cannot become its
		 * parameter.
		 */
		private static boolean notUsing(SourceIdentifier sourceAlias, SourceExpression expression)
		{
			UsedAliasesCollector usedAliasesCollector = new UsedAliasesCollector();
			usedAliasesCollector.visit(expression);
			return !usedAliasesCollector.getUsedAliases().contains(sourceAlias);
		}

		/**
		 * Returns the column name when the expression is a column of the given alias and the other
		 * side does not refer to that alias; otherwise null.
		 */
		@Nullable
		private static SourceIdentifier getFilterableColumnName(
			SourceIdentifier sourceAlias,
			SourceExpression expression,
			SourceExpression otherExpression)
		{
			if (expression instanceof ColumnSourceExpression)
			{
				ColumnSourceExpression columnSourceExpression = (ColumnSourceExpression) expression;
				if (columnSourceExpression.getSourceAlias().equals(sourceAlias)
					&& notUsing(sourceAlias, otherExpression))
				{
					return columnSourceExpression.getColumnName();
				}
			}
			return null;
		}

		/**
		 * Binds the column to the value when the column belongs to the alias, is still waiting in
		 * columnsToFilter and the value does not refer to the alias. The column is then removed
		 * from columnsToFilter, so a second equality on the same column stays a normal filter.
		 * Returns whether it bound.
		 */
		@Nullable
		private static boolean tryAddToCustomFilterExpression(
			ImmutableList.Builder<SourceIdentifier> filterColumnNames,
			ImmutableList.Builder<SourceExpression> filterValues,
			SourceIdentifier sourceAlias,
			Set<SourceIdentifier> columnsToFilter,
			ColumnSourceExpression column,
			SourceExpression expression)
		{
			if (column.getSourceAlias().equals(sourceAlias)
				&& columnsToFilter.contains(column.getColumnName())
				&& notUsing(sourceAlias, expression))
			{
				filterColumnNames.add(column.getColumnName());
				filterValues.add(expression);
				columnsToFilter.remove(column.getColumnName());
				return true;
			}
			return false;
		}

		@Override
		protected Source visitLimitedSource(Source visitedSource, int limit)
		{
			// A limit over an empty source stays empty; LIMIT 0 becomes an empty source only where
			// allowed, otherwise it falls through to the later cases.
			if (visitedSource instanceof EmptySource)
			{
				return visitedSource;
			}
			else if (limit == 0 && canCreateEmptySource())
			{
				return createEmptySource(typeGetter.getColumns(visitedSource));
			}
			else if (visitedSource instanceof ProjectionSource)
			{
				ProjectionSource projectionSource = (ProjectionSource) visitedSource;
				return Sources.projectionSource(projectionSource.getAlias(),
					Sources.limitedSource(projectionSource.getSource(), limit),
					projectionSource.getColumns());
			}
			else
			{
				return super.visitLimitedSource(visitedSource, limit);
			}
		}

		@Override
		protected Source visitOrderedSource(Source visitedSource,
			List<VisitedOrderBy<SourceExpression>> visitedOrder)
		{
			if (visitedSource instanceof EmptySource)
			{
				return visitedSource;
			}

			// An ordering directly inside this one is dropped, since the outer ordering replaces
			// it.
			if (visitedSource instanceof OrderedSource)
			{
				visitedSource = ((OrderedSource) visitedSource).getSource();
			}

			// Sort keys that are constants, or for which typeGetter reports no type, are dropped;
			// if none remain, the ordering disappears.
			visitedOrder = StreamSupport.stream(visitedOrder)
				.filter(x -> !(x.getVisitedColumn() instanceof ConstSourceExpression))
				.filter(x -> !(x.getVisitedColumn() instanceof BooleanConstSourceExpression))
				.filter(x -> typeGetter.getType(x.getVisitedColumn()) != null)
				.collect(Collectors.toList());

			if (visitedOrder.isEmpty())
			{
				return visitedSource;
			}

			// When every key is a column of the projection and each maps to a plain column of the
			// projection's input, the ordering is moved under the projection using those input
			// columns; e.g. ORDER BY p.x where p defines x as t.a becomes projection p over (t
			// ORDER BY t.a).
			if (visitedSource instanceof ProjectionSource)
			{
				ProjectionSource projectionSource = (ProjectionSource) visitedSource;
				if (StreamSupport.stream(visitedOrder).map(VisitedOrderBy::getVisitedColumn).allMatch(
					sortExpression -> sortExpression instanceof ColumnSourceExpression
						&& ((ColumnSourceExpression) sortExpression).getSourceAlias().equals(
						projectionSource.getAlias())))
				{
					ImmutableMap<SourceIdentifier, Integer> columnsMap = ProjectionSourceEngine
						.buildColumnsMap(projectionSource.getColumns().getColumnNames());
					if (StreamSupport.stream(visitedOrder)
						.map(VisitedOrderBy::getVisitedColumn)
						.map(ColumnSourceExpression.class::cast)
						.map(ColumnSourceExpression::getColumnName)
						.map(columnsMap::get)
						.map(index -> projectionSource.getColumns().getColumnExpressions().get(index))
						.allMatch(expression -> expression instanceof ColumnSourceExpression))
					{
						Source orderedSource = Sources.orderedSource(
							projectionSource.getSource(),
							ImmutableList.copyOf(StreamSupport.stream(visitedOrder)
								.map(visitedOrderBy -> {
									ColumnSourceExpression columnSourceExpression = (ColumnSourceExpression)
										visitedOrderBy.getVisitedColumn();
									Integer index = columnsMap.get(columnSourceExpression.getColumnName());
									return Sources.orderBy(
										projectionSource.getColumns().getColumnExpressions().get(index),
										visitedOrderBy.getOrder());
								})
								.iterator()));
						return Sources.projectionSource(
							projectionSource.getAlias(),
							orderedSource,
							projectionSource.getColumns());
					}
				}
			}

			return super.visitOrderedSource(visitedSource, visitedOrder);
		}

		@Override
		protected Source visitJoinedSources(JoinedSources.JoinType type, Source visitedLeft, Source visitedRight,
			BooleanSourceExpression condition)
		{
			final boolean joinOnFalse;
			// True for constant false or a NULL condition.
			joinOnFalse = NULL_BOOLEAN.equals(condition)
				|| condition instanceof BooleanConstSourceExpression && !((BooleanConstSourceExpression) condition)
				.getValue();
			boolean canCreateEmptySource = false;

			// The whole join is empty when an empty left side is inner- or left-joined, an empty
			// right side is inner- or right-joined, or an INNER join is on false where empty
			// sources are allowed. Because of short-circuiting, the local flag is only read when
			// joinOnFalse holds and neither empty-side case matched.
			if ((visitedLeft instanceof EmptySource && (type.equals(JoinedSources.JoinType.INNER) || type.equals(
				JoinedSources.JoinType.LEFT)))
				|| (visitedRight instanceof EmptySource && (type.equals(JoinedSources.JoinType.INNER) || type.equals(
				JoinedSources.JoinType.RIGHT)))
				|| (joinOnFalse && (canCreateEmptySource = canCreateEmptySource()) && type.equals(
				JoinedSources.JoinType.INNER)))
			{
				// Column list is taken from an equivalent join on constant false, so the empty
				// source carries the columns of both sides.
				return createEmptySource(typeGetter
					.getColumns(Sources.joinedSources(type, visitedLeft, visitedRight, SourceExpressions.constant(
						false))));
			}
			else if (joinOnFalse)
			{
				// A LEFT join on false keeps every left row with no match, so the right side
				// becomes an empty source and its aliases are recorded for the next
				// NULL-substitution pass; RIGHT is the mirror case. Other join types are left as
				// they are.
				if (canCreateEmptySource)
				{
					if (type.equals(JoinedSources.JoinType.LEFT))
					{
						visitedRight = createEmptySource(typeGetter.getColumns(visitedRight));
					}
					else if (type.equals(JoinedSources.JoinType.RIGHT))
					{
						visitedLeft = createEmptySource(typeGetter.getColumns(visitedLeft));
					}
				}
				else
				{
					// Where empty sources are forbidden, the condition is normalised to constant
					// false.
					condition = SourceExpressions.constant(false);
				}
			}

			return super.visitJoinedSources(type, visitedLeft, visitedRight, condition);
		}

		@Override
		protected Source visitProjectionSource(SourceIdentifier alias, Source visitedSource,
			VisitedOrderedColumns<SourceExpression> columns)
		{
			// The base visit runs first so typeGetter can report the rebuilt projection's columns
			// for the empty replacement.
			Source clonedSource = super.visitProjectionSource(alias, visitedSource, columns);

			if (visitedSource instanceof EmptySource)
			{
				return createEmptySource(typeGetter.getColumns(clonedSource));
			}

			return clonedSource;
		}

		@Override
		protected Source visitRowNumeratorSource(SourceIdentifier alias, Source visitedSource,
			List<SourceExpression> windows, SourceExpression startNumber)
		{
			// Over an empty input the result is empty, with this alias's row number column put
			// before the input's columns.
			if (visitedSource instanceof EmptySource)
			{
				return createEmptySource(ImmutableList
					.copyOf(Iterables.concat(
						Collections.singletonList(SourceExpressions.column(alias, SourceIdentifier.rowNumber())),
						((EmptySource) visitedSource).getColumns())));
			}
			else
			{
				return super.visitRowNumeratorSource(alias, visitedSource, windows, startNumber);
			}
		}

		@Override
		protected Source visitSourceWithOffset(Source visitedSource, int offset)
		{
			if (visitedSource instanceof EmptySource)
			{
				return visitedSource;
			}

			return super.visitSourceWithOffset(visitedSource, offset);
		}

		@Override
		protected Source visitUnionSource(SourceIdentifier alias, boolean all, List<Source> visitedSources)
		{
			// Under UNION ALL, nested UNION ALL members are spliced in and empty members dropped.
			// Under UNION, any nested union is spliced in and a DISTINCT on each member is
			// removed, since the outer UNION removes duplicates anyway.
			List<Source> newSources = Lists.newArrayList();
			if (all)
			{
				for (Source source : visitedSources)
				{
					if (source instanceof UnionSource)
					{
						UnionSource unionSource = (UnionSource) source;
						if (unionSource.isAll())
						{
							newSources.addAll(StreamSupport.stream(unionSource.getSources())
								.filter(candidate -> !(candidate instanceof EmptySource))
								.collect(Collectors.toList()));
							continue;
						}
					}

					if (!(source instanceof EmptySource))
					{
						newSources.add(source);
					}
				}
			}
			else
			{
				for (Source source : visitedSources)
				{
					if (source instanceof UnionSource)
					{
						UnionSource unionSource = (UnionSource) source;
						newSources.addAll(StreamSupport.stream(unionSource.getSources())
							.map(FixedExpressionOptimizeVisitor::removeDistinct)
							.filter(candidate -> !(candidate instanceof EmptySource))
							.collect(Collectors.toList()));
					}
					else
					{
						if (!(source instanceof EmptySource))
						{
							newSources.add(removeDistinct(source));
						}
					}
				}
			}

			if (newSources.isEmpty())
			{
				// Every member was dropped: the result is empty, with column names taken from the
				// first member and put under the union's alias.
				return createEmptySource(StreamSupport.stream(((EmptySource) visitedSources
					.get(0)).getColumns())
					.map(column -> column.getColumnName())
					.map(name -> SourceExpressions.column(alias, name))
					.collect(Collectors.toList()));
			}
			else if (newSources.size() == 1)
			{
				Source onlySource = newSources.get(0);
				List<ColumnSourceExpression> columns = typeGetter.getColumns(onlySource);
				ImmutableList.Builder<SourceIdentifier> namesBuilder = ImmutableList
					.builderWithExpectedSize(columns.size());
				namesBuilder.addAll(StreamSupport.stream(columns)
					.map(column -> column.getColumnName())
					.iterator());
				ProjectionSource projectionSource = Sources
					.projectionSource(alias, onlySource,
						Sources.orderedColumns(namesBuilder.build(), ImmutableList.copyOf(columns)));
				if (all)
				{
					return projectionSource;
				}
				else
				{
					return visitDistinctSource(projectionSource);
				}
			}
			else
			{
				return super.visitUnionSource(alias, all, newSources);
			}
		}

		@Override
		protected Source visitSimpleGroupBySource(SourceIdentifier alias, Source visitedSource,
			VisitedOrderedColumns<SourceAggregateFunction> columns,
			VisitedOrderedColumns<SourceExpression> groupByColumns, BooleanSourceExpression visitedHaving)
		{
			// Grouping an empty input by columns yields no groups; without group-by columns the
			// aggregate row is kept, so that case is not emptied.
			if (visitedSource instanceof EmptySource && !groupByColumns.getColumnNames().isEmpty())
			{
				return createEmptySource(
					typeGetter.getColumns(
						super.visitSimpleGroupBySource(alias, visitedSource, columns, groupByColumns, visitedHaving)));
			}
			else
			{
				return super.visitSimpleGroupBySource(alias, visitedSource, columns, groupByColumns, visitedHaving);
			}
		}

		@Override
		protected Source visitSqlSource(
			SourceIdentifier alias,
			SqlOperator visitedSelectQuery,
			List<Class<?>> columnClasses,
			List<VisitedParamInfo<SourceExpression>> params,
			SqlSourceId sqlSourceId)
		{
			// Records whether this source's database type forbids empty sources at the current
			// level.
			onSqlSourceVisit(sqlSourceId);
			return super.visitSqlSource(alias, visitedSelectQuery, columnClasses, params, sqlSourceId);
		}

		@Override
		protected Source visitTableSource_(
			SourceIdentifier alias,
			SqlIdentifier visitedTableName,
			List<SqlIdentifier> visitedColumns,
			List<Class<?>> columnClasses,
			SqlSourceId sqlSourceId)
		{
			onSqlSourceVisit(sqlSourceId);
			return super.visitTableSource_(alias, visitedTableName, visitedColumns, columnClasses, sqlSourceId);
		}

		@SuppressWarnings("deprecation")
		private void onSqlSourceVisit(SqlSourceId sqlSourceId)
		{
			DatabaseType dbType = context.getDbType(sqlSourceId);
			// An unknown database type, PostgreSQL and DBENG8 clear the top flag; it stays cleared
			// for that level until the level is left or prepare runs again.
			if (dbType == null || DatabaseType.POSTGRESQL.equals(dbType) || DatabaseType.DBENG8
				.equals(dbType))
			{
				canCreateEmptySourceStack.set(canCreateEmptySourceStack.size() - 1, false);
			}
		}

		/**
		 * Removes at most one DistinctSource layer.
		 */
		private static Source removeDistinct(Source source)
		{
			if (source instanceof DistinctSource)
			{
				return ((DistinctSource) source).getSource();
			}
			else
			{
				return source;
			}
		}

		@Override
		public SourceExpression visit(SourceExpression expression)
		{
			// Each expression visit opens its own level on canCreateEmptySourceStack; the helper
			// then folds the node if it can, and the level is closed, passing a cleared flag to
			// its parent.
			updateStacksBeforeVisit();
			SourceExpression result = convertHelper
				.visitWithConversionAttempt(expression, expression instanceof BooleanSourceExpression);
			updateStacksAfterVisit();
			return result;
		}

		@Override
		public BooleanSourceExpression visit(BooleanSourceExpression expression)
		{
			updateStacksBeforeVisit();
			BooleanSourceExpression result = (BooleanSourceExpression) convertHelper
				.visitWithConversionAttempt(expression, true);
			updateStacksAfterVisit();
			return result;
		}

		private void updateStacksBeforeVisit()
		{
			canCreateEmptySourceStack.add(true);
		}

		private void updateStacksAfterVisit()
		{
			if (!canCreateEmptySourceStack.get(canCreateEmptySourceStack.size() - 1))
			{
				// E.g. stack [true, true] with a restricted table inside a scalar subquery: the
				// top becomes false, this copies it to the root, and the root stays false for the
				// rest of the pass.
				canCreateEmptySourceStack.set(canCreateEmptySourceStack.size() - 2, false);
			}

			canCreateEmptySourceStack.remove(canCreateEmptySourceStack.size() - 1);
		}

		@Override
		protected SourceExpression visitConstSourceExpression(Object value)
		{
			// Boolean constants are turned into BooleanConstSourceExpression so the boolean
			// folding checks below recognise them.
			if (value instanceof Boolean)
			{
				return SourceExpressions.constant(((Boolean) value).booleanValue());
			}
			else
			{
				return super.visitConstSourceExpression(value);
			}
		}

		@Override
		protected SourceExpression visitScalarSourceExpression(Source visitedSource)
		{
			// A scalar subquery whose source can be evaluated without database connections is run
			// against an InapplicableRow; if that succeeds, its value replaces the subquery, a
			// null value becoming NULL.
			ISourceEngine source = convertHelper.tryEvaluateSource(visitedSource);
			if (source != null)
			{
				InapplicableRow row = new InapplicableRow();
				Object applied = new ScalarSourceExpressionFunction(source).apply(row);
				if (!row.isFailed())
				{
					return createConstant(applied);
				}
			}

			return super.visitScalarSourceExpression(visitedSource);
		}

		@Override
		protected SourceExpression visitUnaryPositiveSourceExpression(SourceExpression visitedOperand)
		{
			// Unary plus is dropped as it does not change the value.
			return visitedOperand;
		}

		@Override
		protected SourceExpression visitCaseSourceExpression(List<VisitedWhen<SourceExpression, BooleanSourceExpression>> visitedWhens,
			@Nullable SourceExpression visitedElseExpression)
		{
			// WHEN branches with false or NULL conditions are dropped; the first branch with a
			// true condition becomes the ELSE and later branches are discarded. E.g. CASE WHEN c
			// THEN 1 WHEN TRUE THEN 2 WHEN d THEN 3 END keeps WHEN c THEN 1 with ELSE 2.
			List<VisitedWhen<SourceExpression, BooleanSourceExpression>> newWhens = Lists.newArrayList();
			for (VisitedWhen<SourceExpression, BooleanSourceExpression> visitedWhen : visitedWhens)
			{
				if (!(visitedWhen.getVisitedCondition() instanceof BooleanConstSourceExpression))
				{
					if (!NULL_BOOLEAN.equals(visitedWhen.getVisitedCondition()))
					{
						newWhens.add(visitedWhen);
					}
				}
				else
				{
					if (((BooleanConstSourceExpression) visitedWhen.getVisitedCondition()).getValue())
					{
						visitedElseExpression = visitedWhen.getVisitedResult();
						break;
					}
				}
			}
			// Trailing branches whose result equals the ELSE add nothing; e.g. WHEN c THEN 1 WHEN
			// d THEN 2 ELSE 2 keeps only WHEN c THEN 1.
			while (!newWhens.isEmpty()
				&& newWhens.get(newWhens.size() - 1).getVisitedResult().equals(visitedElseExpression))
			{
				newWhens.remove(newWhens.size() - 1);
			}
			if (newWhens.isEmpty())
			{
				return visitedElseExpression == null ? SourceExpressions.null_() : visitedElseExpression;
			}
			else if (StreamSupport.stream(newWhens).map(VisitedWhen::getVisitedResult).distinct().count() == 1L)
			{
				SourceExpression sameResult = newWhens.get(0).getVisitedResult();
				if (visitedElseExpression == null && sameResult.equals(SourceExpressions.null_())
					|| sameResult.equals(visitedElseExpression))
				{
					return sameResult;
				}
			}
			return super.visitCaseSourceExpression(newWhens, visitedElseExpression);
		}

		@Override
		protected SourceExpression visitSearchedCaseSourceExpression(SourceExpression visitedOperand,
			List<VisitedSearchWhen<SourceExpression>> visitedWhens,
			@Nullable SourceExpression visitedElseExpression)
		{
			// With a constant operand, WHEN values are checked in order and the first equal
			// constant gives the result. A non-constant value before any match makes the outcome
			// unknown and the CASE is kept; NULL values never match. E.g. CASE 2 WHEN 1 THEN 'a'
			// WHEN 2 THEN 'b' END gives 'b'.
			if (visitedOperand instanceof BooleanConstSourceExpression
				|| visitedOperand instanceof ConstSourceExpression)
			{
				Object operand;
				if (visitedOperand instanceof BooleanConstSourceExpression)
				{
					operand = ((BooleanConstSourceExpression) visitedOperand).getValue();
				}
				else
				{
					operand = ((ConstSourceExpression) visitedOperand).getValue();
				}
				boolean ambiguous = false;
				for (VisitedSearchWhen<SourceExpression> when : visitedWhens)
				{
					if (!(when
						.getVisitedValue() instanceof ConstSourceExpression) && !(when
						.getVisitedValue() instanceof BooleanConstSourceExpression)
						&& !(when
						.getVisitedValue() instanceof NullSourceExpression))
					{
						ambiguous = true;
						break;
					}

					if (when.getVisitedValue() instanceof ConstSourceExpression &&
						((ConstSourceExpression) when.getVisitedValue()).getValue().equals(operand))
					{
						return when.getVisitedResult();
					}

					if (when.getVisitedValue() instanceof BooleanConstSourceExpression && operand
						.equals(
							((BooleanConstSourceExpression) when.getVisitedValue()).getValue()))
					{
						return when.getVisitedResult();
					}
				}

				// No value matched and all were constants, so the ELSE applies, or NULL when there
				// is none.
				if (!ambiguous)
				{
					return visitedElseExpression == null ? SourceExpressions.null_() : visitedElseExpression;
				}
			}

			return super.visitSearchedCaseSourceExpression(visitedOperand, visitedWhens, visitedElseExpression);
		}

		@Override
		protected SourceExpression visitCoalesceSourceExpression(SourceExpression visitedExpression,
			SourceExpression visitedIfNull)
		{
			// COALESCE of NULL is its fallback; a constant first argument is never null, so it is
			// returned as is.
			if (visitedExpression instanceof NullSourceExpression)
			{
				return visitedIfNull;
			}
			else if (visitedExpression instanceof ConstSourceExpression || visitedExpression instanceof
				BooleanConstSourceExpression)
			{
				return visitedExpression;
			}

			return super.visitCoalesceSourceExpression(visitedExpression, visitedIfNull);
		}

		@Override
		protected BooleanSourceExpression visitAndSourceExpression(BooleanSourceExpression visitedLeft,
			BooleanSourceExpression visitedRight)
		{
			// Operands are swapped so a boolean constant, if any, is on the left; TRUE AND x gives
			// x, FALSE AND x gives FALSE.
			if (visitedRight instanceof BooleanConstSourceExpression)
			{
				BooleanSourceExpression tmp;
				tmp = visitedLeft;
				visitedLeft = visitedRight;
				visitedRight = tmp;
			}

			if (visitedLeft instanceof BooleanConstSourceExpression)
			{
				if (((BooleanConstSourceExpression) visitedLeft).getValue())
				{
					return visitedRight;
				}
				else
				{
					return visitedLeft;
				}
			}

			return super.visitAndSourceExpression(visitedLeft, visitedRight);
		}

		@Override
		protected BooleanSourceExpression visitOrSourceExpression(BooleanSourceExpression visitedLeft,
			BooleanSourceExpression visitedRight)
		{
			// Same swap as for AND; TRUE OR x gives TRUE, FALSE OR x gives x.
			if (visitedRight instanceof BooleanConstSourceExpression)
			{
				BooleanSourceExpression tmp;
				tmp = visitedLeft;
				visitedLeft = visitedRight;
				visitedRight = tmp;
			}

			if (visitedLeft instanceof BooleanConstSourceExpression)
			{
				if (((BooleanConstSourceExpression) visitedLeft).getValue())
				{
					return visitedLeft;
				}
				else
				{
					return visitedRight;
				}
			}

			return super.visitOrSourceExpression(visitedLeft, visitedRight);
		}

		@Override
		protected BooleanSourceExpression visitEqSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight)
		{
			// Comparing with a boolean constant becomes the other side as a boolean (x = TRUE) or
			// its negation (x = FALSE). Otherwise a NULL on either side makes the result
			// NULL_BOOLEAN.
			if (visitedLeft instanceof BooleanConstSourceExpression)
			{
				if (((BooleanConstSourceExpression) visitedLeft).getValue())
				{
					return SourceExpressions.castToBool(visitedRight);
				}
				else
				{
					return SourceExpressions.not(SourceExpressions.castToBool(visitedRight));
				}
			}
			else if (visitedRight instanceof BooleanConstSourceExpression)
			{
				if (((BooleanConstSourceExpression) visitedRight).getValue())
				{
					return SourceExpressions.castToBool(visitedLeft);
				}
				else
				{
					return SourceExpressions.not(SourceExpressions.castToBool(visitedLeft));
				}
			}
			else if (visitedLeft instanceof NullSourceExpression || visitedRight instanceof NullSourceExpression)
			{
				return NULL_BOOLEAN;
			}

			return super.visitEqSourceExpression(visitedLeft, visitedRight);
		}

		@Override
		protected BooleanSourceExpression visitNeqSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight)
		{
			// Rewritten as NOT(a = b) and visited again, so the equality rules above and folding
			// apply to it.
			if (visitedLeft instanceof BooleanConstSourceExpression
				|| visitedRight instanceof BooleanConstSourceExpression)
			{
				return visit(SourceExpressions.not(SourceExpressions.eq(visitedLeft, visitedRight)));
			}

			return super.visitNeqSourceExpression(visitedLeft, visitedRight);
		}

		@Override
		protected SourceExpression visitDateAddSourceExpression(ChronoField part, SourceExpression visitedNumber,
			SourceExpression visitedDate)
		{
			// Adding a NULL amount to a date gives NULL; only the amount is checked here.
			if (visitedNumber instanceof NullSourceExpression)
			{
				return SourceExpressions.null_();
			}
			else
			{
				return super.visitDateAddSourceExpression(part, visitedNumber, visitedDate);
			}
		}

		private boolean canCreateEmptySource()
		{
			// Reads the flag of the current expression level, or the root outside any expression.
			return canCreateEmptySourceStack.get(canCreateEmptySourceStack.size() - 1);
		}

		/**
		 * Every empty source made here records its aliases, so optimizeSource knows another
		 * NULL-substitution pass is needed.
		 */
		private EmptySource createEmptySource(List<ColumnSourceExpression> columns)
		{
			saveEmptySourceAliases(columns);
			return Sources.emptySource(columns);
		}

		private void saveEmptySourceAliases(List<ColumnSourceExpression> columns)
		{
			StreamSupport.stream(columns)
				.map(ColumnSourceExpression::getSourceAlias)
				.forEach(emptySourceAliases::add);
		}
	}

	/**
	 * Cleanup pass after emptying: column references to recorded empty aliases become NULL and
	 * trigger folding of the expressions around them, empty sources lose their columns, and a join
	 * with an empty side is replaced by its other side. Its helper starts with folding turned off,
	 * so only expressions touched by such a NULL are folded.
	 */
	private static class FixEmptySourceVisitor extends NonCloningSqlSourceVisitor
	{
		/**
		 * Set by prepare to the first visitor's alias set; not copied.
		 */
		private Set<SourceIdentifier> emptySourceAliases;
		private final ConvertHelper convertHelper;

		private FixEmptySourceVisitor(ISourceSettings settings, Source source)
		{
			convertHelper = ConvertHelper.create(settings, source, false,
				expression -> super.visit(expression),
				expression -> super.visit(expression));
		}

		public void prepare(Set<SourceIdentifier> emptySourceAliases)
		{
			convertHelper.prepare();
			this.emptySourceAliases = emptySourceAliases;
		}

		@Override
		public Source visit(Source source)
		{
			if (source instanceof EmptySource)
			{
				// A columnless empty source records no aliases in the next pass, so the same empty
				// source does not keep the loop in optimizeSource going.
				return Sources.emptySource(ImmutableList.of());
			}
			return super.visit(source);
		}

		@Override
		public SourceExpression visit(SourceExpression expression)
		{
			return convertHelper.visitWithConversionAttempt(expression, expression instanceof BooleanSourceExpression);
		}

		@Override
		public BooleanSourceExpression visit(BooleanSourceExpression expression)
		{
			return (BooleanSourceExpression) convertHelper.visitWithConversionAttempt(expression, true);
		}

		@Override
		protected Source visitJoinedSources(JoinedSources.JoinType type, Source visitedLeft, Source visitedRight,
			BooleanSourceExpression condition)
		{
			// The empty side's columns are turned into NULL by this same visitor, so the other
			// side is returned whatever the join type.
			if (visitedLeft instanceof EmptySource)
			{
				return visitedRight;
			}
			if (visitedRight instanceof EmptySource)
			{
				return visitedLeft;
			}

			return super.visitJoinedSources(type, visitedLeft, visitedRight, condition);
		}

		@Override
		protected SourceExpression visitAliasedColumnSourceExpression(SourceIdentifier sourceAlias,
			SourceIdentifier columnName)
		{
			// Turns on folding at the current helper level; on success that flag is passed to the
			// enclosing expression, so e.g. t.a + 1 with t empty becomes NULL + 1 and then NULL.
			if (emptySourceAliases.contains(sourceAlias))
			{
				convertHelper.allowConversion();
				return SourceExpressions.null_();
			}
			return super.visitAliasedColumnSourceExpression(sourceAlias, columnName);
		}

		@Override
		protected SourceExpression visitSubstringSourceExpression(SourceExpression visitedBaseExpression,
			SourceExpression startPosition,
			SourceExpression length)
		{
			// A substring of NULL is NULL, whatever its bounds.
			if (visitedBaseExpression instanceof NullSourceExpression)
			{
				return visitedBaseExpression;
			}

			return super.visitSubstringSourceExpression(visitedBaseExpression, startPosition, length);
		}
	}

	/**
	 * Folds expressions into constants with two parallel stacks, one entry per nested
	 * visitWithConversionAttempt. A node only tries folding if every child folded, and only when
	 * its try flag is set: defaultConversion, or a flag raised by a folded child or by
	 * allowConversion.
	 */
	private static final class ConvertHelper
	{
		private final FunctionBuilderWithInfo functionBuilder;
		/**
		 * Top entry turns false when a child failed to fold; the parent then does not try folding.
		 */
		private final List<Boolean> convertibilityStack;
		/**
		 * Top entry says whether folding is attempted at this level; a folded child that had it
		 * set raises it for its parent.
		 */
		private final List<Boolean> shouldTryConversionStack;
		private final Boolean defaultConversion;
		private final Function<SourceExpression, SourceExpression> superVisit;
		private final Function<BooleanSourceExpression, BooleanSourceExpression> superVisitBoolean;

		public static ConvertHelper create(ISourceSettings settings, Source source, boolean convertAll,
			Function<SourceExpression, SourceExpression> superVisit,
			Function<BooleanSourceExpression, BooleanSourceExpression> superVisitBoolean)
		{
			return new ConvertHelper(settings, source, convertAll, superVisit, superVisitBoolean);
		}

		private ConvertHelper(
			ISourceSettings settings,
			Source source,
			Boolean defaultConversion,
			Function<SourceExpression, SourceExpression> superVisit,
			Function<BooleanSourceExpression, BooleanSourceExpression> superVisitBoolean)
		{
			Preconditions.checkNotNull(defaultConversion, "defaultConversion must not be null");
			Preconditions.checkNotNull(superVisit, "superVisit must not be null");
			Preconditions.checkNotNull(superVisitBoolean, "superVisitBoolean must not be null");

			functionBuilder = FunctionBuilderWithInfo.create(settings, source);
			convertibilityStack = Lists.newArrayList();
			shouldTryConversionStack = Lists.newArrayList();
			this.defaultConversion = defaultConversion;
			this.superVisit = superVisit;
			this.superVisitBoolean = superVisitBoolean;
		}

		/**
		 * Must run before each visit: both stacks get a root entry, which
		 * visitWithConversionAttempt needs because it writes to the entry below its own.
		 */
		public void prepare()
		{
			convertibilityStack.clear();
			convertibilityStack.add(false);

			shouldTryConversionStack.clear();
			shouldTryConversionStack.add(false);
		}

		public SourceExpression visitWithConversionAttempt(SourceExpression expression,
			boolean isBooleanSourceExpression)
		{
			// E.g. (1 + 2) * t.x: 1 and 2 are constants, 1 + 2 is evaluated to 3, t.x needs the
			// row and stays, which marks the product as not convertible, so it is not tried.
			convertibilityStack.add(true);
			shouldTryConversionStack.add(defaultConversion);
			SourceExpression result = isBooleanSourceExpression ?
				superVisitBoolean.apply((BooleanSourceExpression) expression) :
				superVisit.apply(expression);
			// A result that is already a constant or NULL counts as folded.
			boolean conversionSucceed = result instanceof ConstSourceExpression ||
				result instanceof BooleanConstSourceExpression ||
				result instanceof NullSourceExpression;

			if (!conversionSucceed)
			{
				if (convertibilityStack.get(convertibilityStack.size() - 1)
					&& !INCONVERTIBLE_EXPRESSIONS.contains(result.getClass())
					&& shouldTryConversionStack.get(shouldTryConversionStack.size() - 1))
				{
					// A binary expression with a NULL operand becomes NULL without being
					// evaluated.
					if (result instanceof BinarySourceExpression)
					{
						BinarySourceExpression binarySourceExpression = (BinarySourceExpression) result;
						if (binarySourceExpression.getLeftExpression() instanceof NullSourceExpression
							|| binarySourceExpression.getRightExpression() instanceof NullSourceExpression)
						{
							result = SourceExpressions.null_();
							conversionSucceed = true;
						}
					}

					if (!conversionSucceed)
					{
						// The builder is reset because it records whether the built function reads
						// the source.
						functionBuilder.reset();
						ISourceExpressionFunction function = functionBuilder.build(result);

						// Evaluated only when no source column is read; a failure flagged on the
						// InapplicableRow leaves the expression unchanged.
						if (!functionBuilder.isUsingSource())
						{
							InapplicableRow row = new InapplicableRow();
							Object applied = function.apply(row);
							if (!row.isFailed())
							{
								conversionSucceed = true;
								result = isBooleanSourceExpression ?
									createBooleanConstant(applied) :
									createConstant(applied);
							}
						}
					}
				}
			}

			// Failure blocks the parent's attempt; success with the try flag set allows it. Both
			// entries of this level are then popped.
			if (!conversionSucceed)
			{
				convertibilityStack.set(convertibilityStack.size() - 2, false);
			}
			else
			{
				if (shouldTryConversionStack.get(shouldTryConversionStack.size() - 1))
				{
					shouldTryConversionStack.set(shouldTryConversionStack.size() - 2, true);
				}
			}

			convertibilityStack.remove(convertibilityStack.size() - 1);
			shouldTryConversionStack.remove(shouldTryConversionStack.size() - 1);

			return result;
		}

		/**
		 * Builds an engine for the source and returns it only when evaluating it needs no database
		 * connections; otherwise null.
		 */
		@Nullable
		public ISourceEngine tryEvaluateSource(Source source)
		{
			functionBuilder.reset();
			ISourceEngine result = functionBuilder.visit(source);
			if (!functionBuilder.isUsingConnections())
			{
				return result;
			}
			else
			{
				return null;
			}
		}

		/**
		 * Sets the try flag of the current level; FixEmptySourceVisitor calls it inside a column
		 * visit.
		 */
		public void allowConversion()
		{
			shouldTryConversionStack.set(shouldTryConversionStack.size() - 1, true);
		}
	}

	/**
	 * A null value becomes the NULL expression; any other value a constant.
	 */
	private static SourceExpression createConstant(@Nullable Object obj)
	{
		return obj == null ? SourceExpressions.null_() : SourceExpressions.constant(obj);
	}

	/**
	 * A null value becomes NULL cast to boolean, equal to NULL_BOOLEAN; a non-null value must be a
	 * Boolean for the cast.
	 */
	private static BooleanSourceExpression createBooleanConstant(@Nullable Object obj)
	{
		return obj == null ? SourceExpressions.castToBool(SourceExpressions.null_()) : SourceExpressions.constant(
			(boolean) obj);
	}

	/**
	 * Used by the filter handling to gather the expressions of a filter chain unchanged, read back
	 * through getLeftExpressions.
	 */
	private static final class SimpleAndCollector extends AndExpressionSplitterBase<Void>
	{
		/**
		 * Никаких преобразований нет, просто собираем
		 */
		@Override
		protected Void tryTransform(BooleanSourceExpression expression)
		{
			return null;
		}
	}
}
