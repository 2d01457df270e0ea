/*
 * Walks an AND tree, splitting each AND node into its two sides and checking each remaining
 * conjunct with an inner aggregator. The aggregator sets flags whenever it meets a column of a
 * left or right alias. A conjunct joins the left list when left detaching is allowed and it uses
 * no right alias, and the right list under the mirror rule; it can join both. Detached conjuncts
 * are dropped from the rebuilt AND, and null means nothing remains. The lists accumulate across
 * calls and are never cleared.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.AndSourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sourceframework.visitor.SqlSourceAggregator;
import com._1c.dmf.sqlframework.visitor.BaseSqlAggregator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Splits a boolean expression into conjuncts that do not use the right aliases (left filters) and conjuncts that
 * do not use the left aliases (right filters), and returns the remaining expression.
 */
class FindDetachedExpressionsVisitor extends NonCloningSqlSourceVisitor {

	private final FindDetachedExpressionsVisitor.CheckExpressionVisitor checkExpressionVisitor;
	private final boolean canDetachLeft;
	private final boolean canDetachRight;
	private final List<BooleanSourceExpression> leftFilters;
	private final List<BooleanSourceExpression> rightFilters;

	FindDetachedExpressionsVisitor(Set<SourceIdentifier> leftAliases, Set<SourceIdentifier> rightAliases,
			boolean canCompareNulls, boolean canDetachLeft, boolean canDetachRight) {
		this.checkExpressionVisitor = new FindDetachedExpressionsVisitor.CheckExpressionVisitor(
				leftAliases, rightAliases, canCompareNulls
		);
		this.canDetachLeft = canDetachLeft;
		this.canDetachRight = canDetachRight;
		this.leftFilters = Lists.newArrayList();
		this.rightFilters = Lists.newArrayList();
	}

	@Override
	public SourceExpression visit(SourceExpression expression) {
		if (!(expression instanceof BooleanSourceExpression)) {
			// Only boolean expressions can be split into conjuncts; anything else raises
			// SourceException.
			throw new SourceException(String.format("%s does not support non-boolean expressions", getClass()));
		}
		return super.visit(expression);
	}

	@Override
	public BooleanSourceExpression visit(BooleanSourceExpression expression) {
		if (expression instanceof AndSourceExpression) {
			AndSourceExpression andSourceExpression = (AndSourceExpression) expression;
			BooleanSourceExpression left = visit(andSourceExpression.getLeftExpression());
			BooleanSourceExpression right = visit(andSourceExpression.getRightExpression());
			// A null side was fully detached; for example, a AND b with a detached returns just b,
			// and with both detached it returns null.
			if (left == null) {
				return right;
			}
			if (right == null) {
				return left;
			}
			return SourceExpressions.and(left, right);
		}

		// The flags persist between conjuncts, so they must be cleared before each check.
		checkExpressionVisitor.reset();
		checkExpressionVisitor.visit(expression);

		boolean detached = false;
		// A conjunct that touches neither side, such as one on a third alias, lands in both lists
		// when both detach flags are set.
		if (canDetachLeft && !checkExpressionVisitor.usesRight) {
			leftFilters.add(expression);
			detached = true;
		}
		if (canDetachRight && !checkExpressionVisitor.usesLeft) {
			rightFilters.add(expression);
			detached = true;
		}
		return detached ? null : expression;
	}

	public List<BooleanSourceExpression> getLeftFilters() {
		return leftFilters;
	}

	public List<BooleanSourceExpression> getRightFilters() {
		return rightFilters;
	}

	private static final class CheckExpressionVisitor extends SqlSourceAggregator<Void> {
		private final Set<SourceIdentifier> leftAliases;
		private final Set<SourceIdentifier> rightAliases;
		private final boolean canCompareNulls;
		private boolean usesLeft;
		private boolean usesRight;

		private CheckExpressionVisitor(Set<SourceIdentifier> leftAliases, Set<SourceIdentifier> rightAliases,
				boolean canCompareNulls) {
			// The base aggregator has a null default and a combiner that returns null, so only the
			// flag side effects matter.
			super(new BaseSqlAggregator<Void>(null, (x, y) -> null) { });
			Preconditions.checkNotNull(leftAliases, "leftAliases must not be null");
			Preconditions.checkNotNull(rightAliases, "rightAliases must not be null");
			this.leftAliases = leftAliases;
			this.rightAliases = rightAliases;
			this.canCompareNulls = canCompareNulls;
		}

		public void reset() {
			usesLeft = false;
			usesRight = false;
		}

		@Override
		protected Void visitIsNullSourceExpression(Void visitedOperand) {
			// When nulls cannot be compared, marking both sides keeps IS NULL and NOT NULL
			// conjuncts from ever being detached.
			if (!canCompareNulls) {
				usesLeft = true;
				usesRight = true;
			}
			return null;
		}

		@Override
		protected Void visitNotNullSourceExpression(Void visitedOperand) {
			// NOT NULL follows the same rule as IS NULL.
			return visitIsNullSourceExpression(null);
		}

		@Override
		protected Void visitAliasedColumnSourceExpression(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
			// A column whose alias is in neither set leaves both flags unchanged.
			if (!usesLeft && leftAliases.contains(sourceAlias)) {
				usesLeft = true;
			} else if (!usesRight && rightAliases.contains(sourceAlias)) {
				usesRight = true;
			}
			return null;
		}
	}
}
