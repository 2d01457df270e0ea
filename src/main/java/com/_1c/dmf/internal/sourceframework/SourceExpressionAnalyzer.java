package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.AndSourceExpression;
import com._1c.dmf.source.expression.BooleanConstSourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.source.expression.NotSourceExpression;
import com._1c.dmf.source.expression.OrSourceExpression;
import com._1c.dmf.sourceframework.BooleanSourceExpressionFunction;
import com._1c.dmf.sourceframework.visitor.CloneSqlSourceVisitor;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Analyzes the given boolean expression.
 * <p>Analyzer detects all literals (non const boolean sub expressions) and provides truth table for the given
 * expression. Truth table allows to solve expression for any permutation of literals.
 */
public class SourceExpressionAnalyzer {

	/**
	 * Truth table based on statements preconditions to represent an expression in ready-to-use form.
	 */
	public static class TruthTable {
		/**
		 * The result of expression evaluation is always false when the selected literal is {@code value}.
		 *
		 * @param literalNumber number of the given literal
		 * @param value boolean value of the given literal
		 * @return true when expression is always false when given literal is {@code value}
		 */
		public boolean isAlwaysFalseWhen(int literalNumber, boolean value) {
			// Bit literalNumber of a table index holds that literal's value, so forcing the bit on
			// or off visits every row where the literal has the given value. With 2 literals and
			// literalNumber 1, value true reads indexes 2,3,2,3.
			int mask = 1 << literalNumber;
			for (int i = 0; i < resultByMask.length; ++i) {
				boolean result;
				if (value) {
					result = resultByMask[i | mask];
				} else {
					result = resultByMask[i & ~mask];
				}
				// A single true result under the fixed literal value is enough to disprove "always
				// false".
				if (result) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Gets expression result when the given literals are true.
		 *
		 * @param trueLiteralNumbers numbers of literals that are true when the expression is being evaluated.
		 * @return expression evaluation result for the given literal values.
		 */
		public boolean getResult(int... trueLiteralNumbers) {
			// Literal numbers are bit positions: getResult(0, 2) reads index 0b101 = 5. Repeating
			// a number sets the same bit again and changes nothing.
			int mask = 0;
			for (int i : trueLiteralNumbers) {
				mask |= 1 << i;
			}
			return resultByMask[mask];
		}

		private TruthTable(int literalCount) {
			// The table has one entry per combination of literal values, so 20 literals give
			// 1,048,576 entries.
			resultByMask = new boolean[1 << literalCount];
		}

		private void setResultByMask(int mask, boolean result) {
			resultByMask[mask] = result;
		}

		private boolean[] resultByMask;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	Public interface, i.e. constructors.
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Constructs analyzer for the given expression.
	 *
	 * @param expression source expression to analyze.
	 */
	public SourceExpressionAnalyzer(BooleanSourceExpression expression) {
		// Split expression into literals and boolean structure.
		LiteralDetectCloner literalDetectCloner = new LiteralDetectCloner();
		// The first pass wraps every sub-expression that is not a constant, AND, OR or NOT in a
		// LiteralMarker. Only those wrapped parts become truth-table variables.
		BooleanSourceExpression markedExpression = literalDetectCloner.visit(expression);

		// Now build function for this boolean structure with literals being replaced with FakeBooleanSourceLiteralFunction.
		FakeLiteralCloner fakeLiteralCloner = new FakeLiteralCloner();
		// The second pass needs the markers from the first pass. Each marker is swapped for a
		// numbered fake literal, and literalByNumber fills up as a side effect.
		BooleanSourceExpression fakeExpression = fakeLiteralCloner.visit(markedExpression);
		this.function = new FunctionBuilder().build(fakeExpression);
	}

	/**
	 * Gets literal by the number which was used in truth table.
	 *
	 * @param number constant that was used as argument in TruthTable methods.
	 *
	 * @return literal expression from original statement.
	 */
	public BooleanSourceExpression getLiteralByNumber(int number) {
		return literalByNumber.get(number);
	}

	/**
	 * Gets number of different literals.
	 *
	 * @return literal count
	 */
	public int getLiteralCount() {
		return literalByNumber.size();
	}

	/**
	 * Builds truth table for the given expression.
	 *
	 * @return truth table with all possible expression results or {@code null} if the truth table is too large.
	 */
	@Nullable
	public TruthTable getTruthTable() {
		// The limit keeps the table at or below 2^20 entries. It also keeps every literal number
		// below the 31 bits an int mask can hold.
		if (getLiteralCount() > MAX_LITERAL_COUNT_TO_ANALYZE) {
			return null;
		}

		TruthTable result = new TruthTable(getLiteralCount());

		// The search starts at literal 0 with every bit clear and visits all 2^n masks.
		runFullSearch(0, 0, result);

		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//	Private implementation.
	//
	///////////////////////////////////////////////////////////////////////////

	//
	// The structure is needed to detect all literals (because only these expressions require truth table).
	//
	private static class LiteralMarker extends BooleanSourceExpression {
		/**
		 * Gets real expression that should be evaluated as a single literal.
		 *
		 * @return expression.
		 */
		public BooleanSourceExpression getRealExpression() {
			return realExpression;
		}

		///////////////////////////////////////////////////////////////////////////
		//
		//	Private implementation.
		//
		///////////////////////////////////////////////////////////////////////////

		private LiteralMarker(BooleanSourceExpression realExpression) {
			this.realExpression = realExpression;
		}

		private final BooleanSourceExpression realExpression;
	}

	//
	// The structure is used to mark literals.
	// Lookup by this literals can be done in fast way, similar to field lookup.
	//
	private static class FakeBooleanSourceLiteral extends BooleanSourceExpression {
		public int getNumber() {
			return number;
		}

		///////////////////////////////////////////////////////////////////////////
		//
		//	Private implementation.
		//
		///////////////////////////////////////////////////////////////////////////

		private FakeBooleanSourceLiteral(int number) {
			this.number = number;
		}

		private final int number;
	}

	private static class FakeBooleanSourceLiteralFunction extends BooleanSourceExpressionFunction {
		@Nullable
		@Override
		public Boolean apply(IRow row) {
			Preconditions.checkNotNull(row, "row must not be null");
			Preconditions.checkArgument(row instanceof MaskRow);

			// The source alias is ignored by MaskRow; only the column name carries the literal
			// number.
			Object result = row.getObject(SourceIdentifier.sourceName("__"), columnFromValue(number));

			// MaskRow returns a Boolean for every column it is asked about, so a null here means
			// the row did not come from this analyzer.
			Preconditions.checkNotNull(result);

			return (Boolean) result;
		}

		///////////////////////////////////////////////////////////////////////////
		//
		//	Private implementation.
		//
		///////////////////////////////////////////////////////////////////////////

		private FakeBooleanSourceLiteralFunction(int number) {
			this.number = number;
		}

		private final int number;
	}

	/**
	 * This row serves literal values from an int bitmask. The column named "k" reads bit k, so
	 * with mask 5, column "0" is true and column "1" is false.
	 */
	private static class MaskRow implements IRow {
		@Override
		public Object getObject(int columnIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
			Preconditions.checkNotNull(columnName, "columnName must not be null");

			int value = valueFromColumn(columnName);

			return (mask & (1 << value)) != 0;
		}

		@Override
		public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
			return ImmutableSet.of();
		}

		@Override
		public ImmutableList<ColumnSourceExpression> getColumns() {
			return ImmutableList.of();
		}

		MaskRow(int mask) {
			this.mask = mask;
		}

		private final int mask;
	}

	/**
	 * Literal numbers are stored as decimal column names, and valueFromColumn reverses this. Both
	 * methods must keep the same format.
	 */
	private static SourceIdentifier columnFromValue(int value) {
		return SourceIdentifier.sourceName(String.valueOf(value));
	}

	private static int valueFromColumn(SourceIdentifier columnName) {
		return Integer.parseInt(columnName.getName());
	}

	private static class LiteralDetectCloner extends CloneSqlSourceVisitor {
		@Override
		public BooleanSourceExpression visit(BooleanSourceExpression expression) {
			// Constants and the boolean connectives are cloned and walked further. Any other
			// boolean expression, such as a comparison, is treated as one opaque literal and is
			// not walked.
			if (
				expression instanceof BooleanConstSourceExpression
				|| expression instanceof AndSourceExpression
				|| expression instanceof OrSourceExpression
				|| expression instanceof NotSourceExpression
			) {
				return super.visit(expression);
			} else {
				return new LiteralMarker(expression);
			}
		}
	}

	private class FakeLiteralCloner extends CloneSqlSourceVisitor {
		@Override
		public BooleanSourceExpression visit(BooleanSourceExpression expression) {
			if (expression instanceof LiteralMarker) {
				BooleanSourceExpression realExpression = ((LiteralMarker) expression).getRealExpression();
				return getFakeLiteral(realExpression);
			} else {
				return super.visit(expression);
			}
		}
	}

	private static final class FunctionBuilder extends SourceExpressionFunctionBuilder {

		private FunctionBuilder() {
			super(null);
		}

		@Override
		public BooleanSourceExpressionFunction visit(BooleanSourceExpression expression) {
			if (expression instanceof FakeBooleanSourceLiteral) {
				return new FakeBooleanSourceLiteralFunction(((FakeBooleanSourceLiteral) expression).getNumber());
			} else {
				return super.visit(expression);
			}
		}
	}

	/**
	 * Literals are numbered by object identity, not by equals. A sub-expression object that
	 * appears more than once gets one number, but equal copies that are separate objects get
	 * separate numbers. identityHashCode values can also coincide for two different objects, in
	 * which case they would share a number.
	 */
	private BooleanSourceExpression getFakeLiteral(BooleanSourceExpression realLiteral) {
		int id = System.identityHashCode(realLiteral);
		if (numberByRealLiteral.containsKey(id)) {
			return new FakeBooleanSourceLiteral(numberByRealLiteral.get(id));
		} else {
			// Numbers are given out in the order literals are first met: 0, 1, 2 and so on. This
			// keeps literalByNumber indexed by number.
			int number = literalByNumber.size();
			literalByNumber.add(realLiteral);
			numberByRealLiteral.put(id, number);
			return new FakeBooleanSourceLiteral(number);
		}
	}

	private boolean evaluate(int mask) {
		return function.test(new MaskRow(mask));
	}

	/**
	 * Recursion depth equals the literal count. Each level branches on whether literal "index" is
	 * false or true, so the leaves cover every mask exactly once.
	 */
	private void runFullSearch(int index, int mask, TruthTable result) {
		if (index == getLiteralCount()) {
			result.setResultByMask(mask, evaluate(mask));
		} else {
			runFullSearch(index + 1, mask, result);
			runFullSearch(index + 1, mask | (1 << index), result);
		}
	}

	private final BooleanSourceExpressionFunction function;

	private List<BooleanSourceExpression> literalByNumber = Lists.newArrayList();
	private Map<Integer, Integer> numberByRealLiteral = Maps.newHashMap();

	private static final int MAX_LITERAL_COUNT_TO_ANALYZE = 20;
}
