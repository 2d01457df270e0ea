/*
 * Moves boolean predicates between join conditions and the sources they touch. A chain of filters
 * over an INNER join is first merged into the join condition. Then, for every non-FULL join,
 * FindDetachedExpressionsVisitor separates condition parts that can go onto the left or right
 * side; those become filters on that side and the remainder stays as the condition. Both sides are
 * visited again, so filters keep sinking into nested joins. Alias sets per source are cached by
 * identity in the visitor.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.JoinedSources.JoinType;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public class PushJoinConditionOptimizer implements ISourceOptimizer
{
	@Override
	public Source optimizeSource(Source source)
	{
		// A fresh visitor per call keeps its alias cache from carrying over between unrelated
		// source trees.
		return new PushJoinConditionVisitor(source).visit(source);
	}
	
	private static class PushJoinConditionVisitor extends VisitorWithCurrentSource
	{		
		/**
		 * Keyed by object identity, so structurally equal but distinct sources get separate
		 * entries, and newly built sources never hit earlier entries.
		 */
		private final IdentityHashMap<Source, Set<SourceIdentifier>> aliasesBySource = Maps.newIdentityHashMap();
		
		private PushJoinConditionVisitor(Source currentSource)
		{
			super(currentSource);
		}
		
		@Override
		public Source visit(Source source)
		{
			if (source instanceof FilteredSource) // если выражение на таблице или на паре таблиц
			{
				List<BooleanSourceExpression> filters = Lists.newArrayList();
				// Filters are collected outermost first: for filtered(filtered(join, a), b) the
				// list is [b, a].
				do 
				{
					filters.add(((FilteredSource) source).getFilter());
					source = ((FilteredSource) source).getSource();
				}
				while (source instanceof FilteredSource);
				// Only INNER joins absorb filters, because for outer joins an ON condition and a
				// filter above the join are not equivalent. After merging, control falls through
				// to the join branch below with the combined condition.
				if (source instanceof JoinedSources && ((JoinedSources) source).getType().equals(JoinType.INNER)) // если мы на паре внутренних таблиц
				{
					// перенесем условие фильтра на таблицы в условие join'а и перейдем к общей ветке
					JoinedSources joinedSources = (JoinedSources) source;
					source = Sources.joinedSources(joinedSources.getType(), 
			                                       joinedSources.getLeft(),
			                                       joinedSources.getRight(),
			                                       SourceExpressions.and(joinedSources.getCondition(), ApplyAndHelper.applyAnd(filters)));
				}
				else // в противном случае обработаем все вложенные выражения и установим обработанный фильтр на результат
				{
					// Filters over anything else cannot move; the inner source is optimized and
					// the filters reapplied in reverse, so [b, a] rebuilds filtered(filtered(x,
					// a), b) in the original order.
					source = visit(source);
					for (BooleanSourceExpression filter : Lists.reverse(filters))
					{
						source = Sources.filteredSource(source, filter);
					}
					return source;
				}
			}
			
			if (source instanceof JoinedSources) // если выражение на паре таблиц
			{
				JoinedSources joinedSources = (JoinedSources) source;
				if (joinedSources.getType().equals(JoinType.FULL)) // если мы на внешней паре таблиц, то ничего не поделаешь
				{
					// With FULL joins rows from both sides are preserved, so no part of the
					// condition can be moved.
					return super.visit(source);
				}
				
				FindDetachedExpressionsVisitor findDetachedExpressionsVisitor = 
						new FindDetachedExpressionsVisitor(getAliases(joinedSources.getLeft()), // множество псевдонимов левой таблицы
				                                           getAliases(joinedSources.getRight()), // множество псевдонимов правой таблицы
				                                           joinedSources.getType().equals(JoinType.INNER),
				                                           !joinedSources.getType().equals(JoinType.LEFT), // анализировать подвыражения, которые do not destroy phantoms LEFT
				                                           !joinedSources.getType().equals(JoinType.RIGHT)); // анализировать подвыражения, которые do not destroy phantoms RIGHT
				// The result may be null when every part of the condition was moved out; constant
				// true replaces it below.
				BooleanSourceExpression newCondition = findDetachedExpressionsVisitor.visit(joinedSources.getCondition());
				// A side is wrapped only when it received filters, leaving it untouched otherwise.
				Source left = findDetachedExpressionsVisitor.getLeftFilters().isEmpty() ? joinedSources.getLeft() : 
					Sources.filteredSource(joinedSources.getLeft(), ApplyAndHelper.applyAnd(findDetachedExpressionsVisitor.getLeftFilters()));
				Source right = findDetachedExpressionsVisitor.getRightFilters().isEmpty() ? joinedSources.getRight() : 
					Sources.filteredSource(joinedSources.getRight(), ApplyAndHelper.applyAnd(findDetachedExpressionsVisitor.getRightFilters()));
				// Visiting the newly filtered sides lets their filters reach the FilteredSource
				// branch again and be merged into, or split across, a nested join.
				return Sources.joinedSources(joinedSources.getType(), 
						                     visit(left), 
						                     visit(right),
							                 newCondition == null ? SourceExpressions.<Boolean>constant(true) : newCondition);
			}
			return super.visit(source);
		}
		
		/**
		 * Top-level lookup: consults the cache but does not store the result.
		 */
		private Set<SourceIdentifier> getAliases(Source source)
		{
			return getAliases(source, false, true);
		}
		
		/**
		 * The flags split cache use: top-level calls search without saving, while recursive calls
		 * for join children save without searching, so children's sets are recomputed and then
		 * recorded.
		 */
		private Set<SourceIdentifier> getAliases(Source source, boolean save, boolean search)
		{
			Set<SourceIdentifier> aliases;
			if (search)
			{
				aliases = aliasesBySource.get(source);
				if (aliases != null)
				{
					return aliases;
				}
			}
			
			if (source instanceof JoinedSources)
			{
				JoinedSources joinedSources = (JoinedSources) source;
				// The left set is copied before addAll, so the set cached for the left child is
				// never modified by adding the right side's aliases.
				aliases = Sets.newHashSet(getAliases(joinedSources.getLeft(), true, false));
				aliases.addAll(getAliases(joinedSources.getRight(), true, false));
			}
			else
			{
				SourceByAliasCollector sourceByAliasCollector = new SourceByAliasCollector(true);
				sourceByAliasCollector.visit(source);
				// The collector's key set is returned and, when saving, cached as is.
				aliases = sourceByAliasCollector.getAliasToSource().keySet();
			}
			if (save)
			{
				aliasesBySource.put(source, aliases);
			}
			return aliases;
		}
	}
}
