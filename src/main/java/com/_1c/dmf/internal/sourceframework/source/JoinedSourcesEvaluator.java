/*
 * Builds the execution engine for a joined source by choosing a merge, hash or nested-loop join. A
 * FULL join is split into a LEFT and a RIGHT join that are evaluated separately and combined. A
 * RIGHT join becomes a LEFT join with the sides swapped. The condition is analysed for column
 * equalities linking the two sides. A merge join is chosen when both sides give the same
 * CompareHelper for such a pair, sorting any SQL side by that column first. Otherwise the first
 * pair drives a hash join, and no pair means a nested loop. Constant-false conditions and empty
 * inputs collapse to empty engines.
 */
package com._1c.dmf.internal.sourceframework.source;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.ImmutableList.copyOf;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.Collections.singletonList;

import com._1c.dmf.internal.sourceframework.DeeperSourceHelper;
import com._1c.dmf.internal.sourceframework.EmptySourceEngine;
import com._1c.dmf.internal.sourceframework.FullJoinSourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.ISourceFilterer;
import com._1c.dmf.internal.sourceframework.JoinArgs;
import com._1c.dmf.internal.sourceframework.JoinedSourcesEngine;
import com._1c.dmf.internal.sourceframework.JoinedSourcesEngine.JoinAlgorithm;
import com._1c.dmf.internal.sourceframework.SourceExpressionAnalyzer;
import com._1c.dmf.internal.sourceframework.SourceExpressionAnalyzer.TruthTable;
import com._1c.dmf.internal.sourceframework.optimizers.SourceByAliasCollector;
import com._1c.dmf.internal.sourceframework.values.CompareHelper;
import com._1c.dmf.internal.sourceframework.values.CompareHelpers;
import com._1c.dmf.source.JoinedSources;
import com._1c.dmf.source.JoinedSources.JoinType;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.expression.BooleanConstSourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.EqSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sourceframework.settings.ISourceSettings;
import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

public class JoinedSourcesEvaluator implements ISourceEvaluator<JoinedSources> {

	/**
	 * Supplies the filtered engines passed to JoinedSourcesEngine: one for the left side whenever
	 * join args exist, and one for the right side only under the extra SQL conditions checked at
	 * construction.
	 */
	private final ISourceFilterer sourceFilterer;

	public JoinedSourcesEvaluator(ISourceFilterer sourceFilterer) {
		checkNotNull(sourceFilterer, "sourceFilterer must not be null");

		this.sourceFilterer = sourceFilterer;
	}

	@Override
	public ISourceEngine evaluate(JoinedSources source, ISourceEvaluationContext context) {
		JoinType type = source.getType();
		// Both halves go back through context.evaluate, so this evaluator handles them again as a
		// LEFT join and as a RIGHT join.
		if (type.equals(JoinType.FULL))
			return new FullJoinSourceEngine(
					context.evaluate(Sources.joinedSources(JoinType.LEFT, source.getLeft(), source.getRight(), source.getCondition())),
					context.evaluate(Sources.joinedSources(JoinType.RIGHT, source.getLeft(), source.getRight(), source.getCondition())));

		Source left;
		Source right;
		boolean flip;
		// Swapping sides lets the rest of the method handle only non-RIGHT types; flip records the
		// swap and is handed to the engine.
		if (type.equals(JoinType.RIGHT)) {
			type = JoinType.LEFT;
			left = source.getRight();
			right = source.getLeft();
			flip = true;
		} else {
			left = source.getLeft();
			right = source.getRight();
			flip = false;
		}

		BooleanSourceExpression condition = source.getCondition();

		// Alias sets decide which column of an equality belongs to which side, so each pair is
		// stored left-first.
		Set<SourceIdentifier> leftAliases = SourceByAliasCollector.getAliasToSource(left).keySet();
		Set<SourceIdentifier> rightAliases = SourceByAliasCollector.getAliasToSource(right).keySet();

		// Engines stay null until needed, so a SqlSource side can still be evaluated later with an
		// ORDER BY added.
		ISourceEngine leftSourceEngine = null;
		ISourceEngine rightSourceEngine = null;

		JoinArgs mergeJoinArgs;
		List<JoinArgs.EqColumnsPair> eqColumnPairs = getEqColumnPairs(condition, leftAliases, rightAliases);
		if (!eqColumnPairs.isEmpty()) {
			ICompareHelperSupplier leftCompareHelperSupplier;
			// A SqlSource gets its compare helpers from its column classes without being
			// evaluated. Any other source is evaluated now, because only a resulting
			// JoinedSourcesEngine can report its sort order.
			if (left instanceof SqlSource) {
				leftCompareHelperSupplier = new SqlCompareHelperSupplier(context.getSettings(), (SqlSource) left);
			} else {
				leftSourceEngine = context.evaluate(left);
				leftCompareHelperSupplier = getCompareHelperSupplier(leftSourceEngine);
			}

			ICompareHelperSupplier rightCompareHelperSupplier;
			// A merge join needs both sides, so the right side is not inspected or evaluated when
			// the left cannot help; getMergeJoinArgs then returns null.
			if (leftCompareHelperSupplier == null) {
				rightCompareHelperSupplier = null;
			} else if (right instanceof SqlSource) {
				rightCompareHelperSupplier = new SqlCompareHelperSupplier(context.getSettings(), (SqlSource) right);
			} else {
				rightSourceEngine = context.evaluate(right);
				rightCompareHelperSupplier = getCompareHelperSupplier(rightSourceEngine);
			}

			mergeJoinArgs = getMergeJoinArgs(leftCompareHelperSupplier, rightCompareHelperSupplier, eqColumnPairs);
		} else
			mergeJoinArgs = null;

		JoinAlgorithm algorithm;
		JoinArgs args = null;
		if (mergeJoinArgs != null) {
			algorithm = JoinAlgorithm.MERGE;
			// A side that is still null here was a SqlSource, and it is sorted ascending on its
			// join column. The column is a ColumnSourceExpression, so OrderByHelper returns a
			// rewritten SQL source. A side that was already evaluated is a JoinedSourcesEngine
			// that is already ordered by that column.
			if (leftSourceEngine == null)
				leftSourceEngine = context.evaluate(OrderByHelper.getOrderedSourceAsc(left,
						singletonList(mergeJoinArgs.getEqColumnsPair().getLeftColumn())));
			if (rightSourceEngine == null)
				rightSourceEngine = context.evaluate(OrderByHelper.getOrderedSourceAsc(right,
						singletonList(mergeJoinArgs.getEqColumnsPair().getRightColumn())));
			args = mergeJoinArgs;
		} else {
			// Sides evaluated during the merge attempt are reused, so no side is evaluated twice;
			// the hash join uses the first pair with no compare helper.
			if (!eqColumnPairs.isEmpty()) {
				algorithm = JoinAlgorithm.HASH;
				args = new JoinArgs(eqColumnPairs.get(0), null);
				if (leftSourceEngine == null)
					leftSourceEngine = context.evaluate(left);
				if (rightSourceEngine == null)
					rightSourceEngine = context.evaluate(right);
			} else {
				// With no equality pairs neither side was evaluated earlier, so both are evaluated
				// here.
				algorithm = JoinAlgorithm.NESTED_LOOP;
				leftSourceEngine = context.evaluate(left);
				rightSourceEngine = context.evaluate(right);
			}
		}

		// A constant-false condition matches nothing. INNER yields no rows, and for other types
		// every left row is kept against an empty right side, even though the right engine may
		// already have been built.
		if (condition instanceof BooleanConstSourceExpression && !((BooleanConstSourceExpression) condition).getValue()) {
			if (type.equals(JoinType.INNER))
				return new EmptySourceEngine(copyOf(context.getColumns(source)));
			else
				rightSourceEngine = new EmptySourceEngine(copyOf(context.getColumns(right)));
		}

		// An empty left side empties any join. An empty right side empties only INNER, because a
		// LEFT join still returns each left row.
		if ((leftSourceEngine instanceof EmptySourceEngine) || (type.equals(JoinType.INNER) && (rightSourceEngine instanceof EmptySourceEngine)))
			return new EmptySourceEngine(copyOf(context.getColumns(source)));

		return new JoinedSourcesEngine(
				context.getSettings().getCollator(),
				type,
				leftSourceEngine,
				args == null ? null : sourceFilterer.getFilteredSourceEngine(left, args.getEqColumnsPair().getLeftColumn(), context),
				rightSourceEngine,
				(args != null && DeeperSourceHelper.getDeeperSource(left, null) instanceof SqlSource
						&& !(rightSourceEngine instanceof EmptySourceEngine)) ? sourceFilterer.getFilteredSourceEngine(right, args.getEqColumnsPair().getRightColumn(), context) : null,
				context.evaluate(condition),
				algorithm,
				args,
				flip);
	}

	@Override
	public Class<JoinedSources> evaluableType() {
		return JoinedSources.class;
	}

	/**
	 * For a condition such as b.id = a.id with a on the left, the pair (a.id, b.id) is produced.
	 * Equalities with a non-column operand, or with both columns on one side, are skipped.
	 */
	private static List<JoinArgs.EqColumnsPair> getEqColumnPairs(BooleanSourceExpression condition, Set<SourceIdentifier> leftAliases,
			Set<SourceIdentifier> rightAliases) {
		List<JoinArgs.EqColumnsPair> result = newArrayList();
		for (BooleanSourceExpression literal : getPossibleLiterals(condition)) {
			if (!(literal instanceof EqSourceExpression))
				continue;

			EqSourceExpression expression = (EqSourceExpression) literal;
			if (!(expression.getLeftExpression() instanceof ColumnSourceExpression) || !(expression.getRightExpression() instanceof ColumnSourceExpression))
				continue;

			ColumnSourceExpression left = (ColumnSourceExpression) expression.getLeftExpression();
			ColumnSourceExpression right = (ColumnSourceExpression) expression.getRightExpression();

			if (leftAliases.contains(left.getSourceAlias()) && rightAliases.contains(right.getSourceAlias()))
				result.add(new JoinArgs.EqColumnsPair(left, right));
			else if (rightAliases.contains(left.getSourceAlias()) && leftAliases.contains(right.getSourceAlias()))
				result.add(new JoinArgs.EqColumnsPair(right, left));
		}
		return result;
	}

	/**
	 * Returns the first pair for which both suppliers return the very same non-null CompareHelper
	 * instance, compared by identity. It returns null when either supplier is missing or no pair
	 * qualifies, which rules out a merge join.
	 */
	@Nullable
	private static JoinArgs getMergeJoinArgs(@Nullable ICompareHelperSupplier left, @Nullable ICompareHelperSupplier right,
			List<JoinArgs.EqColumnsPair> eqColumnPairs) {
		if (left == null || right == null)
			return null;
		for (JoinArgs.EqColumnsPair eqColumnsPair : eqColumnPairs) {
			CompareHelper compareHelper = left.getCompareHelper(eqColumnsPair.getLeftColumn());
			if (compareHelper != null
					&& compareHelper == right.getCompareHelper(eqColumnsPair.getRightColumn()))
				return new JoinArgs(eqColumnsPair, compareHelper);
		}
		return null;
	}

	/**
	 * Collects literals that must hold whenever the condition is true. If the condition is always
	 * false when a literal is false, that literal is required. For a.x = b.x AND a.y > 0, both
	 * literals are therefore returned. Without a truth table the list is empty, which forces a
	 * nested-loop join.
	 */
	private static List<BooleanSourceExpression> getPossibleLiterals(BooleanSourceExpression condition) {
		List<BooleanSourceExpression> result = newArrayList();

		SourceExpressionAnalyzer analyzer = new SourceExpressionAnalyzer(condition);
		int literalCount = analyzer.getLiteralCount();
		TruthTable truthTable = analyzer.getTruthTable();
		if (truthTable == null)
			return result;

		for (int literalNumber = 0; literalNumber < literalCount; literalNumber++) {
			if (truthTable.isAlwaysFalseWhen(literalNumber, true))
				result.add(SourceExpressions.not(analyzer.getLiteralByNumber(literalNumber)));
			if (truthTable.isAlwaysFalseWhen(literalNumber, false))
				result.add(analyzer.getLiteralByNumber(literalNumber));
		}

		return result;
	}

	/**
	 * Only a JoinedSourcesEngine can vouch for its row order; any other engine yields null and
	 * disables the merge join.
	 */
	@Nullable
	private static ICompareHelperSupplier getCompareHelperSupplier(ISourceEngine sourceEngine) {
		if (sourceEngine instanceof JoinedSourcesEngine)
			return new JoinedSourcesCompareHelperSupplier((JoinedSourcesEngine) sourceEngine);

		return null;
	}

	/**
	 * Gives the CompareHelper to use when merging on a column, or null when that side cannot serve
	 * that column.
	 */
	private interface ICompareHelperSupplier {
		@Nullable
		CompareHelper getCompareHelper(ColumnSourceExpression column);
	}

	private static class JoinedSourcesCompareHelperSupplier implements ICompareHelperSupplier {
		private final JoinedSourcesEngine sourceEngine;

		private JoinedSourcesCompareHelperSupplier(JoinedSourcesEngine sourceEngine) {
			checkNotNull(sourceEngine, "sourceEngine must not be null");

			this.sourceEngine = sourceEngine;
		}

		@Override
		@Nullable
		public CompareHelper getCompareHelper(ColumnSourceExpression column) {
			// Returning null for columns outside the engine's order columns keeps a merge join
			// from running on input that is not sorted by the join column.
			if (!sourceEngine.getOrderColumns().contains(column))
				return null;
			return sourceEngine.getCompareHelper(column);
		}
	}

	private static class SqlCompareHelperSupplier implements ICompareHelperSupplier {
		private final ISourceSettings settings;
		private final SqlSource source;

		private SqlCompareHelperSupplier(ISourceSettings settings, SqlSource source) {
			checkNotNull(settings, "settings must not be null");
			checkNotNull(source, "source must not be null");

			this.settings = settings;
			this.source = source;
		}

		@Override
		@Nullable
		public CompareHelper getCompareHelper(ColumnSourceExpression column) {
			// The column's Java class is found by matching its SQL name against the query's select
			// list, position by position in the column classes. An unmatched column leaves clazz
			// null for CompareHelpers.
			Class<?> clazz = null;
			ImmutableList<Class<?>> columnClasses = source.getColumnClasses();
			List<SqlIdentifier> selectList = source.getSqlQuery().getColumns();
			SqlIdentifier columnName = column.getColumnName().toSqlName();
			for (int i = 0; i < columnClasses.size(); i++) {
				if (selectList.get(i).equals(columnName)) {
					clazz = columnClasses.get(i);
					break;
				}
			}
			return CompareHelpers.getCompareHelper(settings, clazz);
		}
	}
}
