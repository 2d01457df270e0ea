/*
 * Rewrites source expressions into SQL expression markers wherever every operand has already been
 * turned into a marker on one common SQL source, so that the whole subtree becomes a single SQL
 * expression. Each operator override first checks that its visited operands are
 * ISqlExpressionMarker instances. It then asks getCommonSource for a shared source, builds the SQL
 * form with the SqlExpressions factories and keeps the equivalent source expression inside the
 * marker; otherwise it hands the operands to the base visitor. The generic visit entry points push
 * a CommonSqlSource frame per nested expression, so a parent learns whether its children used one
 * SQL source and can try the database-specific mark evaluators registered per database type.
 * Boolean results are converted between predicate form and value form according to how the target
 * database represents booleans, and sub-queries in scalar, IN, EXISTS and NOT EXISTS positions go
 * to QueryWithSubSourceHelper.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark;

import static com._1c.dmf.common.DatabaseType.DBENG8;
import static com._1c.dmf.common.DatabaseType.MS_SQL_SERVER;
import static com._1c.dmf.common.DatabaseType.POSTGRESQL;
import static com._1c.dmf.common.DatabaseType.SQLITE;
import static com._1c.dmf.internal.sourceframework.optimizers.Markers.createBooleanMarker;
import static com._1c.dmf.internal.sourceframework.optimizers.Markers.createMarker;
import static com._1c.dmf.source.ResultType.bigDecimal;
import static com._1c.dmf.source.ResultType.boolean_;
import static com._1c.dmf.source.expression.SourceExpressions.searchWhen;
import static com._1c.dmf.sql.expressions.SqlExpressions.case_;
import static com._1c.dmf.sql.expressions.SqlExpressions.cast;
import static com._1c.dmf.sql.expressions.SqlExpressions.concat;
import static com._1c.dmf.sql.expressions.SqlExpressions.constant;
import static com._1c.dmf.sql.expressions.SqlExpressions.else_;
import static com._1c.dmf.sql.expressions.SqlExpressions.eq;
import static com._1c.dmf.sql.expressions.SqlExpressions.in;
import static com._1c.dmf.sql.expressions.SqlExpressions.like;
import static com._1c.dmf.sql.expressions.SqlExpressions.not;
import static com._1c.dmf.sql.expressions.SqlExpressions.nvl;
import static com._1c.dmf.sql.expressions.SqlExpressions.round;
import static com._1c.dmf.sql.expressions.SqlExpressions.substring;
import static com._1c.dmf.sql.expressions.SqlExpressions.subtract;
import static com._1c.dmf.sql.expressions.SqlExpressions.when;
import static java8.util.stream.StreamSupport.stream;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.CommonConstantCreator;
import com._1c.dmf.internal.sourceframework.DeeperSourceHelper;
import com._1c.dmf.internal.sourceframework.ISourceBaseContext;
import com._1c.dmf.internal.sourceframework.ISqlConstantCreator;
import com._1c.dmf.internal.sourceframework.SourceFrameworkModule;
import com._1c.dmf.internal.sourceframework.SqlConstantType;
import com._1c.dmf.internal.sourceframework.optimizers.ColumnToMarkerVisitor;
import com._1c.dmf.internal.sourceframework.optimizers.IExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlColumnMarker;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.SqlSourceWrapper;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.ResultType.ResultClass;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.ExistsSourceExpression;
import com._1c.dmf.source.expression.InSubSourceSourceExpression;
import com._1c.dmf.source.expression.NotExistsSourceExpression;
import com._1c.dmf.source.expression.ScalarSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.expressions.CaseSqlExpression;
import com._1c.dmf.sql.expressions.CaseSqlExpression.When;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.EqSqlExpression;
import com._1c.dmf.sql.expressions.InSqlExpression;
import com._1c.dmf.sql.expressions.LikeSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sqlframework.IDbmsVersion;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import java8.util.function.BiFunction;
import java8.util.function.Function;
import java8.util.stream.Collectors;

/**
 * Instances keep mutable traversal state in commonSqlSourceStack and in the inherited
 * aliasToSource map, which addNewSources extends; the evaluator table below is static and shared
 * by all instances.
 */
public final class MarkVisitor extends ColumnToMarkerVisitor {
	/**
	 * Стек CommonSqlSource для вложенных посещаемых выражений
	 */
	private final List<CommonSqlSource> commonSqlSourceStack = Lists.newArrayList(new CommonSqlSource());
	/**
	 * Passed unchanged to QueryWithSubSourceHelper for scalar, IN, EXISTS and NOT EXISTS
	 * sub-queries; no other method reads it.
	 */
	private final boolean canCreateColumns;

	// Специальные вычислители маркеров: тип СУБД -> тип выражения -> вычислитель
	private static final ImmutableMap<DatabaseType, ImmutableMap<Class<? extends SourceExpression>, IExpressionMarkEvaluator<?>>>
		SPECIAL_MARK_EVALUATORS;

	static {
		// промежуточная мапа: тип СУБД -> билдер карты "тип выражения -> вычислитель"
		Map<DatabaseType, ImmutableMap.Builder<Class<? extends SourceExpression>, IExpressionMarkEvaluator<?>>>
			specialMarkEvaluatorsBuilder = Maps.newHashMap();
		// заполняем ее: каждый вычислитель регистрируется для всех поддерживаемых им типов СУБД
		for (IExpressionMarkEvaluator<?> markEvaluator : SourceFrameworkModule.getSpecialExpressionMarkEvaluators()) {

			// An evaluator listed for several database types is registered once per type, under
			// the single expression class it reports from evaluableType.
			markEvaluator.supportedDbTypes().forEach(dbType -> {
				ImmutableMap.Builder<Class<? extends SourceExpression>, IExpressionMarkEvaluator<?>> currentMap;
				// computeIfAbsent creates the builder for a database type on first use, so types
				// without any evaluator get no entry, and later lookups fall back to an empty map.
				currentMap = java8.util.Maps.computeIfAbsent(specialMarkEvaluatorsBuilder, dbType,
						(key) -> ImmutableMap.builder());
				// Guava's ImmutableMap.Builder rejects duplicate keys when build is called, so two
				// evaluators claiming the same expression class for the same database type make
				// class initialisation fail.
				currentMap.put(markEvaluator.evaluableType(), markEvaluator);
			});
		}
		// Собираем итоговые неизменяемые карты
		SPECIAL_MARK_EVALUATORS = ImmutableMap.copyOf(Maps.transformValues(specialMarkEvaluatorsBuilder,
				ImmutableMap.Builder::build));
	}

	/**
	 * externalSourceAlias may be null; it is the alias that getCommonSource hands to
	 * CommonSource.getCommonSource for every combination of markers checked in this class.
	 */
	public MarkVisitor(Source currentSource, ISourceBaseContext context,
			Map<SourceIdentifier, SqlSourceWrapper> aliasToSource, @Nullable SourceIdentifier externalSourceAlias,
			boolean canCreateColumns) {
		super(currentSource, context, aliasToSource, externalSourceAlias);
		this.canCreateColumns = canCreateColumns;
	}

	/**
	 * Посещает {@code expression}, помещая на время обхода новый CommonSqlSource в стек.
	 *
	 * @param expression процессируемое {@link SourceExpression выражение}
	 * @param isBooleanSourceExpression является ли {@code expression} {@link BooleanSourceExpression}
	 * @param returnBooleanSourceExpression возвращать ли {@link BooleanSourceExpression}
	 * @return маркер, если выражение удалось пометить, иначе обычное {@link SourceExpression выражение}
	 */
	private SourceExpression visitWithUpdatingStacks(SourceExpression expression, boolean isBooleanSourceExpression,
			boolean returnBooleanSourceExpression) {
		// A fresh frame per visited expression: any nested calls of this method made while
		// super.visit runs push their own frames and fold them into this one on return, so
		// afterwards this frame tells whether the whole subtree used one SQL source.
		CommonSqlSource commonSqlSource = new CommonSqlSource();
		commonSqlSourceStack.add(commonSqlSource);

		SourceExpression result = isBooleanSourceExpression ? super.visit((BooleanSourceExpression) expression)
				: super.visit(expression);

		// A column marker already belongs to one wrapper, so only its source id is recorded;
		// special evaluators are tried only for results that are not column markers.
		if (result instanceof ISqlColumnMarker) {
			SqlSourceWrapper sqlSource = ((ISqlColumnMarker) result).getSqlSource();
			commonSqlSource.merge(sqlSource.getSqlSourceId());
		} else {
			// When the subtree mixed SQL sources no database type can be chosen, and the
			// expression stays as the base visitor returned it.
			if (commonSqlSource.isCommonSqlSource()) {
				SqlSourceId sqlSourceId;
				// The id comes from the children when one of them reported it; otherwise the
				// deeper source under the current source is used, and only if it is an
				// SqlSourceWrapper.
				if (commonSqlSource.getSqlSourceId() != null) {
					sqlSourceId = commonSqlSource.getSqlSourceId();
				} else {
					Source deeperSource = DeeperSourceHelper.getDeeperSource(getCurrentSource(), null);
					if (deeperSource instanceof SqlSourceWrapper) {
						sqlSourceId = ((SqlSourceWrapper) deeperSource).getSqlSourceId();
					} else {
						sqlSourceId = null;
					}
				}
				// Without an id, or when the context has no database type for it, no special
				// evaluator is tried.
				if (sqlSourceId != null) {
					DatabaseType dbType = getContext().getDbType(sqlSourceId);
					if (dbType != null) {
						// The lookup uses the exact runtime class of the result, so a subclass of
						// a registered expression class finds no evaluator; a missing entry gives
						// null, and tryToMark then returns the expression unchanged.
						result = tryToMark(
								java8.util.Maps.getOrDefault(SPECIAL_MARK_EVALUATORS, dbType, ImmutableMap.of()).get(
										result.getClass()), result);
					}
				}
			}
		}

		// A boolean expression visited in a value position (visit(SourceExpression) passes false)
		// is rewritten into value form for its database; the boolean overload passes true and
		// keeps the predicate form.
		if (result instanceof ISqlExpressionMarker && isBooleanSourceExpression && !returnBooleanSourceExpression) {
			ISqlExpressionMarker expressionMarker = (ISqlExpressionMarker) result;
			SqlExpression newSqlExpression = convertFromBoolean(expressionMarker.getSqlExpression(),
					getDbType(expressionMarker.getSqlSource()));
			// convertFromBoolean returns the same instance when nothing changes, so this reference
			// comparison tells whether a new marker is needed; the new marker keeps the column
			// number of a column marker, else -1.
			if (newSqlExpression != expressionMarker.getSqlExpression()) {
				result = createMarker(newSqlExpression, expressionMarker.getResultType(),
						expressionMarker.getSqlSource(),
						(expressionMarker instanceof ISqlColumnMarker ?
							((ISqlColumnMarker) expressionMarker).getColumnNumber() : -1),
						expressionMarker.getSourceExpression());
			}
		}
		// Pop only after the last use of the frame, then fold it into the parent; the bottom frame
		// created with the field is never popped, so a parent exists as long as pushes and pops
		// pair up.
		commonSqlSourceStack.remove(commonSqlSourceStack.size() - 1);
		commonSqlSourceStack.get(commonSqlSourceStack.size() - 1).merge(commonSqlSource);

		return result;
	}

	/**
	 * A null wrapper means the marker has no source of its own, and the type is taken from the SQL
	 * source under the current source; if that is not an SqlSourceWrapper, SourceException is
	 * thrown. The context's answer is returned as is, and visitWithUpdatingStacks treats null as
	 * unknown.
	 */
	DatabaseType getDbType(@Nullable SqlSourceWrapper sqlSource) {
		DatabaseType dbType;
		if (sqlSource != null) {
			dbType = getContext().getDbType(sqlSource.getSqlSourceId());
		} else {
			Source deeperSource = DeeperSourceHelper.getDeeperSource(getCurrentSource(), null);
			if (deeperSource instanceof SqlSourceWrapper) {
				dbType = getContext().getDbType(((SqlSourceWrapper) deeperSource).getSqlSourceId());
			} else {
				throw new SourceException("Current source must be sql to get db type");
			}
		}
		return dbType;
	}

	/**
	 * Same resolution as getDbType, but asks the context for the DBMS version; a marker without a
	 * wrapper needs an SQL source under the current source or SourceException is thrown, and a
	 * null answer is passed through.
	 */
	@Nullable
	public IDbmsVersion getDbmsVersion(ISqlExpressionMarker marker) {
		IDbmsVersion dbType;
		SqlSourceWrapper sqlSource = marker.getSqlSource();
		if (sqlSource != null) {
			dbType = getContext().getDbmsVersion(sqlSource.getSqlSourceId());
		} else {
			Source deeperSource = DeeperSourceHelper.getDeeperSource(getCurrentSource(), null);
			if (deeperSource instanceof SqlSourceWrapper) {
				dbType = getContext().getDbmsVersion(((SqlSourceWrapper) deeperSource).getSqlSourceId());
			} else {
				throw new SourceException("Current source must be sql to get dbms version");
			}
		}
		return dbType;
	}

	/**
	 * Picks the constant creator from the marker's database type, so it fails like getDbType when
	 * neither the marker nor the current source has an SQL source.
	 */
	public ISqlConstantCreator getConstantCreator(ISqlExpressionMarker marker) {
		return CommonConstantCreator.getConstantCreator(getDbType(marker.getSqlSource()));
	}

	/**
	 * Scalar sub-queries skip the stack frame and go straight to the sub-query helper; every other
	 * expression, boolean ones included, is visited in value position.
	 */
	@Override
	public SourceExpression visit(SourceExpression expression) {
		if (expression instanceof ScalarSourceExpression) {
			return visitScalarSourceExpression(((ScalarSourceExpression) expression).getSource());
		}
		return visitWithUpdatingStacks(expression, expression instanceof BooleanSourceExpression, false);
	}

	/**
	 * IN with a sub-query visits its operand first, through the value entry point, then tries the
	 * sub-query; EXISTS and NOT EXISTS go straight to the helper. None of these three pushes a
	 * frame for the whole expression.
	 */
	@Override
	public BooleanSourceExpression visit(BooleanSourceExpression expression) {
		if (expression instanceof InSubSourceSourceExpression) {
			InSubSourceSourceExpression inSubSourceSourceExpression = (InSubSourceSourceExpression) expression;
			return visitInSubSourceExpression(visit(inSubSourceSourceExpression.getOperand()),
					inSubSourceSourceExpression.getSubSource());
		} else if (expression instanceof ExistsSourceExpression) {
			return visitExistsSourceExpression(((ExistsSourceExpression) expression).getSubSource());
		} else if (expression instanceof NotExistsSourceExpression) {
			return visitNotExistsSourceExpression(((NotExistsSourceExpression) expression).getSubSource());
		}
		// Other boolean expressions keep predicate form (both flags true); the cast relies on
		// visitWithUpdatingStacks returning a boolean expression for boolean input.
		return (BooleanSourceExpression) visitWithUpdatingStacks(expression, true, true);
	}


	/**
	 * Returns the evaluator's result, or the expression itself when no evaluator is registered or
	 * when the settings' prohibited-SQL set contains the expression's exact class.
	 * evaluableType().cast narrows the argument for the generic call and throws ClassCastException
	 * if the class does not match.
	 */
	private <T extends SourceExpression> SourceExpression tryToMark(
			@Nullable IExpressionMarkEvaluator<T> markEvaluator, SourceExpression expression) {
		if (markEvaluator != null &&
				!getContext().getSettings().getProhibitedSql().contains(expression.getClass())) {
			return markEvaluator.tryToMark(this, markEvaluator.evaluableType().cast(expression));
		}
		return expression;
	}

	@Override
	protected SourceExpression visitCastArraySourceExpression_(SourceExpression visitedOperand, int previousLength,
			boolean previousVarying, @Nullable SqlType previousSqlType) {
		// Marking needs a target SQL type; with a null previousSqlType or an unmarked operand, the
		// base visitor handles the cast.
		if (previousSqlType != null) {
			if (visitedOperand instanceof ISqlExpressionMarker) {
				ISqlExpressionMarker operand = (ISqlExpressionMarker) visitedOperand;

				ResultType resultType = operand.getResultType();
				// UUID после приведения к массиву считается массивом байтов
				if (resultType.isOnly(ResultClass.UUID)) {
					resultType = ResultType.bytes();
				}

				// Column number -1 marks a computed value rather than a table column; the source
				// side is rebuilt by the base visitor from the operand's own source expression, so
				// the marker carries matching SQL and source forms.
				return createMarker(cast(operand.getSqlExpression(), previousSqlType), resultType, operand
						.getSqlSource(), -1, super
						.visitCastArraySourceExpression_(operand.getSourceExpression(), previousLength,
								previousVarying, previousSqlType));
			}
		}
		return super.visitCastArraySourceExpression_(visitedOperand, previousLength, previousVarying, previousSqlType);
	}

	@Override
	protected SourceExpression visitCastNumericSourceExpression_(SourceExpression visitedOperand, int previousPrecision,
			int previousScale, @Nullable SqlType previousSqlType) {
		if (previousSqlType != null) {
			if (visitedOperand instanceof ISqlExpressionMarker) {
				ISqlExpressionMarker operand = (ISqlExpressionMarker) visitedOperand;
				// A numeric cast always yields the bigDecimal result type, whatever the operand's
				// type was.
				return createMarker(cast(operand.getSqlExpression(), previousSqlType), bigDecimal(), operand
						.getSqlSource(), -1, super
						.visitCastNumericSourceExpression_(operand.getSourceExpression(), previousPrecision,
								previousScale, previousSqlType));
			}
		}
		return super.visitCastNumericSourceExpression_(visitedOperand, previousPrecision, previousScale,
				previousSqlType);
	}

	@Override
	protected SourceExpression visitScalarSourceExpression(Source visitedSource) {
		// The null result type and false flag differ from the IN and EXISTS calls, which pass
		// boolean_ and true; the helper wraps the select with subQuery when it marks, and
		// otherwise uses the base visitor.
		return QueryWithSubSourceHelper.tryMarkQueryWithSubSource(this, canCreateColumns, null, false,
				visitedSource, SqlExpressions::subQuery, super::visitScalarSourceExpression);
	}

	/**
	 * Registers each wrapper under its alias in the inherited aliasToSource map; Map.put replaces
	 * any wrapper already stored under the same alias.
	 */
	void addNewSources(List<SqlSourceWrapper> newSqlSourceWrappers) {
		for (SqlSourceWrapper sqlSourceWrapper : newSqlSourceWrappers) {
			aliasToSource.put(sqlSourceWrapper.getAlias(), sqlSourceWrapper);
		}
	}

	@Override
	protected SourceExpression visitSubstringSourceExpression(SourceExpression visitedBaseExpression,
			SourceExpression visitedStartPosition, SourceExpression visitedLength) {
		// All three arguments must be markers and share one source; any unmarked argument leaves
		// the whole substring to the base visitor.
		if (visitedBaseExpression instanceof ISqlExpressionMarker
				&& visitedStartPosition instanceof ISqlExpressionMarker && visitedLength instanceof ISqlExpressionMarker) {
			ISqlExpressionMarker baseExpression = (ISqlExpressionMarker) visitedBaseExpression;
			ISqlExpressionMarker startPosition = (ISqlExpressionMarker) visitedStartPosition;
			ISqlExpressionMarker lengthPosition = (ISqlExpressionMarker) visitedLength;

			CommonSource commonSource = getCommonSource(baseExpression, startPosition, lengthPosition);
			if (commonSource.isCommonSource()) {
				// The substring keeps the base expression's result type.
				return createMarker(substring(baseExpression.getSqlExpression(), startPosition.getSqlExpression(),
						lengthPosition.getSqlExpression()), baseExpression.getResultType(), commonSource.getSqlSource(), -1, super
						.visitSubstringSourceExpression(baseExpression.getSourceExpression(), startPosition
								.getSourceExpression(), lengthPosition.getSourceExpression()));
			}
		}

		return super.visitSubstringSourceExpression(visitedBaseExpression, visitedStartPosition, visitedLength);
	}

	@Override
	protected SourceExpression visitConcatSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		if (visitedLeft instanceof ISqlExpressionMarker && visitedRight instanceof ISqlExpressionMarker) {
			ISqlExpressionMarker left = (ISqlExpressionMarker) visitedLeft;
			ISqlExpressionMarker right = (ISqlExpressionMarker) visitedRight;
			// The merged type is checked before the common source, so operands of different result
			// classes throw even when they come from different sources; for example, two operands
			// of one class merge to size 1 and pass, two different classes give size 2 and throw.
			ResultType commonResultType = ResultType.merge(left.getResultType(), right.getResultType());
			if (commonResultType.size() > 1) {
				throw new SourceException(String.format("Can't concat %s and %s: %s and %s", left.getResultType(),
						right.getResultType(), left.getSourceExpression(), right.getSourceExpression()));
			}
			CommonSource commonSource = getCommonSource(left, right);
			if (commonSource.isCommonSource()) {
				return createMarker(concat(left.getSqlExpression(), right.getSqlExpression()), commonResultType,
						commonSource.getSqlSource(), -1,
						super.visitConcatSourceExpression(left.getSourceExpression(), right.getSourceExpression()));
			}
		}

		return super.visitConcatSourceExpression(visitedLeft, visitedRight);
	}

	/**
	 * Returns null rather than the base result when it cannot mark, so each arithmetic override
	 * can fall back to its own base method; both operands must be markers on a common source and
	 * both result types numeric.
	 */
	@Nullable
	public SourceExpression visitBinaryArithmeticExpression(SourceExpression visitedLeft, SourceExpression visitedRight,
			BiFunction<SqlExpression, SqlExpression, SqlExpression> construct,
			BiFunction<SourceExpression, SourceExpression, SourceExpression> expressionConstruct) {
		if (visitedLeft instanceof ISqlExpressionMarker && visitedRight instanceof ISqlExpressionMarker) {
			ISqlExpressionMarker left = (ISqlExpressionMarker) visitedLeft;
			ISqlExpressionMarker right = (ISqlExpressionMarker) visitedRight;

			CommonSource commonSource = getCommonSource(left, right);
			if (commonSource.isCommonSource() && left.getResultType().isNumeric() && right.getResultType()
					.isNumeric()) {
				// The result type comes from ResultType.arithmeticResult of the two operand types,
				// and the source side is rebuilt with expressionConstruct instead of the base
				// visitor.
				ResultType resultType = ResultType.arithmeticResult(left.getResultType(), right.getResultType());
				return createMarker(construct.apply(left.getSqlExpression(), right.getSqlExpression()),
						resultType, commonSource.getSqlSource(), -1,
						expressionConstruct.apply(left.getSourceExpression(), right.getSourceExpression()));
			}
		}
		return null;
	}

	/**
	 * Plus, subtract, multiply, divide and modulo share one pattern: try the arithmetic marker,
	 * otherwise use the base method.
	 */
	@Override
	protected SourceExpression visitPlusSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		SourceExpression columnMarker = visitBinaryArithmeticExpression(visitedLeft, visitedRight,
				SqlExpressions::plus, SourceExpressions::plus);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitPlusSourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected SourceExpression visitSubtractSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		SourceExpression columnMarker = visitBinaryArithmeticExpression(visitedLeft, visitedRight,
				SqlExpressions::subtract, SourceExpressions::subtract);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitSubtractSourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected SourceExpression visitMultiplySourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		SourceExpression columnMarker = visitBinaryArithmeticExpression(visitedLeft, visitedRight,
				SqlExpressions::multiply, SourceExpressions::multiply);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitMultiplySourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected SourceExpression visitDivideSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		SourceExpression columnMarker = visitBinaryArithmeticExpression(visitedLeft, visitedRight,
				SqlExpressions::divide, SourceExpressions::divide);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitDivideSourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected SourceExpression visitModuloSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		SourceExpression columnMarker = visitBinaryArithmeticExpression(visitedLeft, visitedRight,
				SqlExpressions::modulo, SourceExpressions::modulo);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitModuloSourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected SourceExpression visitRoundSourceExpression(SourceExpression visitedOperand, int length) {
		if (visitedOperand instanceof ISqlExpressionMarker) {
			ISqlExpressionMarker operand = (ISqlExpressionMarker) visitedOperand;
			// The length becomes an SQL constant; the result is always bigDecimal regardless of
			// the operand's type.
			ConstantSqlExpression sl = constant(length);
			return createMarker(round(operand.getSqlExpression(), sl),
					ResultType.bigDecimal(), operand.getSqlSource(), -1, super
							.visitRoundSourceExpression(operand.getSourceExpression(), length));
		}
		return super.visitRoundSourceExpression(visitedOperand, length);
	}

	@Override
	protected SourceExpression visitUnaryNegativeSourceExpression(SourceExpression visitedOperand) {
		if (visitedOperand instanceof ISqlExpressionMarker) {
			ISqlExpressionMarker operand = (ISqlExpressionMarker) visitedOperand;
			// Negation is written as 0 minus the operand, so x becomes 0 - x, and the operand's
			// result type is kept.
			return createMarker(subtract(constant(0), operand.getSqlExpression()),
					operand.getResultType(), operand.getSqlSource(), -1, super
							.visitUnaryNegativeSourceExpression(operand.getSourceExpression()));
		}
		return super.visitUnaryNegativeSourceExpression(visitedOperand);
	}

	@Override
	protected SourceExpression visitCaseSourceExpression(
			List<VisitedWhen<SourceExpression, BooleanSourceExpression>> visitedWhens,
			@Nullable SourceExpression visitedElseExpression) {
		// Marks only when the else branch is absent or marked and every condition and every result
		// is marked.
		if ((visitedElseExpression == null || visitedElseExpression instanceof ISqlExpressionMarker)
				&& stream(visitedWhens)
				.allMatch((visitedWhen) -> visitedWhen.getVisitedCondition() instanceof ISqlExpressionMarker &&
						visitedWhen.getVisitedResult() instanceof ISqlExpressionMarker)) {
			ISqlExpressionMarker elseExpression = (ISqlExpressionMarker) visitedElseExpression;
			// The else marker, possibly null, goes first into the list for the common-source
			// check; the LIKE visitor likewise passes a possibly null escape marker.
			List<ISqlExpressionMarker> allMarkers = Lists.newArrayList(elseExpression);
			List<When> whens = Lists.newArrayList();
			// Without else the type starts empty and each result type is merged in; three results
			// of one class give size 1 and pass the check below, while two different classes give
			// size 2 and fall back to the base visitor.
			ResultType resultType = elseExpression == null ? ResultType.of() : elseExpression.getResultType();
			for (VisitedWhen<SourceExpression, BooleanSourceExpression> when : visitedWhens) {
				ISqlExpressionMarker visitedCondition = (ISqlExpressionMarker) when.getVisitedCondition();
				ISqlExpressionMarker visitedResult = (ISqlExpressionMarker) when.getVisitedResult();
				resultType = ResultType.merge(resultType, visitedResult.getResultType());
				allMarkers.add(visitedCondition);
				allMarkers.add(visitedResult);
				whens.add(when(visitedCondition.getSqlExpression(), visitedResult.getSqlExpression()));
			}
			if (resultType.size() <= 1) {
				CommonSource commonSource = getCommonSource(allMarkers);
				if (commonSource.isCommonSource()) {
					// Conditions are wrapped with makeBoolean because a marker's source expression
					// is typed as a plain SourceExpression, while the source CASE takes boolean
					// conditions.
					return createMarker(case_(
							elseExpression == null ? null : else_(elseExpression.getSqlExpression()), whens),
							resultType,
							commonSource.getSqlSource(), -1, SourceExpressions.case_(
									stream(visitedWhens).map(visitedWhen ->
											SourceExpressions.when(
													makeBoolean(((ISqlExpressionMarker) visitedWhen.getVisitedCondition())
															.getSourceExpression()),
													((ISqlExpressionMarker) visitedWhen.getVisitedResult())
															.getSourceExpression()))
											.collect(Collectors.toList()),
									elseExpression == null ? null : elseExpression.getSourceExpression()));
				}
			}
		}
		return super.visitCaseSourceExpression(visitedWhens, visitedElseExpression);
	}

	/**
	 * Returns boolean expressions as they are and wraps anything else in castToBool.
	 */
	private static BooleanSourceExpression makeBoolean(SourceExpression sourceExpression) {
		if (sourceExpression instanceof BooleanSourceExpression) {
			return (BooleanSourceExpression) sourceExpression;
		} else {
			return SourceExpressions.castToBool(sourceExpression);
		}
	}

	@Override
	protected SourceExpression visitSearchedCaseSourceExpression(SourceExpression visitedOperand,
			List<VisitedSearchWhen<SourceExpression>> visitedWhens, @Nullable SourceExpression visitedElseExpression) {
		// A searched CASE needs the operand, every compared value, every result and the else
		// branch, if present, to be markers.
		if (visitedOperand instanceof ISqlExpressionMarker
				&& (visitedElseExpression == null || visitedElseExpression instanceof ISqlExpressionMarker)
				&& stream(visitedWhens).allMatch(when -> when.getVisitedValue() instanceof ISqlExpressionMarker
						&& when.getVisitedResult() instanceof ISqlExpressionMarker)) {
			ISqlExpressionMarker operand = (ISqlExpressionMarker) visitedOperand;

			// Values, then results, then the operand, then the else marker, which may be null, are
			// checked together for one common source.
			List<ISqlExpressionMarker> allExpressions = stream(visitedWhens)
					.map(VisitedSearchWhen::getVisitedValue).map(ISqlExpressionMarker.class::cast)
					.collect(Collectors.toList());
			allExpressions.addAll(stream(visitedWhens)
					.map(VisitedSearchWhen::getVisitedResult).map(ISqlExpressionMarker.class::cast)
					.collect(Collectors.toList()));
			allExpressions.add(operand);
			ISqlExpressionMarker elseMarker = (ISqlExpressionMarker) visitedElseExpression;
			allExpressions.add(elseMarker);

			CommonSource commonSource = getCommonSource(allExpressions);

			// The result type merges only the branch results, starting from the else type or the
			// empty type; compared values and the operand do not affect it.
			ResultType resultType = stream(visitedWhens).map(VisitedSearchWhen::getVisitedResult)
					.map(ISqlExpressionMarker.class::cast).map(ISqlExpressionMarker::getResultType)
					.reduce((elseMarker == null) ? ResultType.of() : elseMarker.getResultType(), ResultType::merge);

			// Both checks must pass; otherwise the base visitor gets the unchanged operands.
			if (commonSource.isCommonSource() && resultType.size() <= 1) {
				List<When> whens = stream(visitedWhens).map(when -> {
					ISqlExpressionMarker visitedValue = (ISqlExpressionMarker) when.getVisitedValue();
					ISqlExpressionMarker visitedResult = (ISqlExpressionMarker) when.getVisitedResult();
					return when(visitedValue.getSqlExpression(), visitedResult.getSqlExpression());
				}).collect(Collectors.toList());
				return createMarker(
						case_(operand.getSqlExpression(), elseMarker == null ? null : elseMarker.getSqlExpression(),
								whens),
						resultType, commonSource.getSqlSource(), -1,
						SourceExpressions.case_(operand.getSourceExpression(),
								stream(visitedWhens).map(visitedWhen -> searchWhen(
										((ISqlExpressionMarker) visitedWhen.getVisitedValue()).getSourceExpression(),
										((ISqlExpressionMarker) visitedWhen.getVisitedResult()).getSourceExpression()))
										.collect(Collectors.toList()),
								elseMarker == null ? null : elseMarker.getSourceExpression()));
			}
		}
		return super.visitSearchedCaseSourceExpression(visitedOperand, visitedWhens, visitedElseExpression);
	}

	@Override
	protected SourceExpression visitCoalesceSourceExpression(SourceExpression visitedExpression,
			SourceExpression visitedIfNull) {
		if (visitedExpression instanceof ISqlExpressionMarker && visitedIfNull instanceof ISqlExpressionMarker) {
			ISqlExpressionMarker expression = (ISqlExpressionMarker) visitedExpression;
			ISqlExpressionMarker ifNull = (ISqlExpressionMarker) visitedIfNull;
			CommonSource commonSource = getCommonSource(expression, ifNull);
			if (commonSource.isCommonSource()) {
				ResultType resultType = ResultType.merge(expression.getResultType(), ifNull.getResultType());
				// As with CASE, NVL is marked only when both sides share a source and their merged
				// result type has at most one class.
				if (resultType.size() <= 1) {
					return createMarker(nvl(expression.getSqlExpression(), ifNull.getSqlExpression()),
							resultType, commonSource.getSqlSource(), -1, super
									.visitCoalesceSourceExpression(expression.getSourceExpression(), ifNull
											.getSourceExpression()));
				}
			}
		}
		return super.visitCoalesceSourceExpression(visitedExpression, visitedIfNull);
	}

	/**
	 * Returns null when it cannot mark, so callers fall back; unlike the arithmetic helper it
	 * ignores result types, and its result is always a boolean marker.
	 */
	@Nullable
	public BooleanSourceExpression visitBinaryBooleanSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight,
			BiFunction<SqlExpression, SqlExpression, SqlExpression> construct,
			BiFunction<SourceExpression, SourceExpression, SourceExpression> expressionConstruct) {
		if (visitedLeft instanceof ISqlExpressionMarker && visitedRight instanceof ISqlExpressionMarker) {
			ISqlExpressionMarker left = (ISqlExpressionMarker) visitedLeft;
			ISqlExpressionMarker right = (ISqlExpressionMarker) visitedRight;

			CommonSource commonSource = getCommonSource(left, right);
			if (commonSource.isCommonSource()) {

				return createBooleanMarker(construct.apply(left.getSqlExpression(), right
						.getSqlExpression()), commonSource.getSqlSource(), -1,
						expressionConstruct.apply(left.getSourceExpression(), right
								.getSourceExpression()));
			}
		}
		return null;
	}

	/**
	 * Adapts a boolean-only factory to SourceExpression arguments by casting; a marker whose
	 * source expression is not boolean makes the call throw ClassCastException.
	 */
	private static BiFunction<SourceExpression, SourceExpression, SourceExpression> checkBooleanArgs(
			BiFunction<BooleanSourceExpression, BooleanSourceExpression, BooleanSourceExpression> function) {
		return (lhs, rhs) -> function.apply((BooleanSourceExpression) lhs, (BooleanSourceExpression) rhs);
	}

	@Override
	protected BooleanSourceExpression visitAndSourceExpression(BooleanSourceExpression visitedLeft,
			BooleanSourceExpression visitedRight) {
		BooleanSourceExpression columnMarker = visitBinaryBooleanSourceExpression(visitedLeft, visitedRight,
				SqlExpressions::and, checkBooleanArgs(SourceExpressions::and));
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitAndSourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected BooleanSourceExpression visitOrSourceExpression(BooleanSourceExpression visitedLeft,
			BooleanSourceExpression visitedRight) {
		BooleanSourceExpression columnMarker = visitBinaryBooleanSourceExpression(visitedLeft, visitedRight,
				SqlExpressions::or, checkBooleanArgs(SourceExpressions::or));
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitOrSourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected BooleanSourceExpression visitEqSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		BooleanSourceExpression columnMarker = visitBinaryBooleanSourceExpression(visitedLeft, visitedRight,
				SqlExpressions::eq, SourceExpressions::eq);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitEqSourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected BooleanSourceExpression visitNeqSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		// Inequality is expressed in SQL as NOT (a = b).
		BooleanSourceExpression columnMarker = visitBinaryBooleanSourceExpression(visitedLeft, visitedRight,
				(left, right) -> not(eq(left, right)), SourceExpressions::neq);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitNeqSourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected BooleanSourceExpression visitGtSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		BooleanSourceExpression columnMarker = visitBinaryBooleanSourceExpression(visitedLeft, visitedRight,
				SqlExpressions::gt, SourceExpressions::gt);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitGtSourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected BooleanSourceExpression visitGteSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		BooleanSourceExpression columnMarker = visitBinaryBooleanSourceExpression(visitedLeft, visitedRight,
				SqlExpressions::gte, SourceExpressions::gte);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitGteSourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected BooleanSourceExpression visitLtSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		BooleanSourceExpression columnMarker = visitBinaryBooleanSourceExpression(visitedLeft, visitedRight,
				SqlExpressions::lt, SourceExpressions::lt);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitLtSourceExpression(visitedLeft, visitedRight);
	}

	@Override
	protected BooleanSourceExpression visitLteSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight) {
		BooleanSourceExpression columnMarker = visitBinaryBooleanSourceExpression(visitedLeft, visitedRight,
				SqlExpressions::lte, SourceExpressions::lte);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitLteSourceExpression(visitedLeft, visitedRight);
	}

	/**
	 * A single operand has nothing to be common with, so only its being a marker is checked, and
	 * the new marker takes the operand's wrapper.
	 */
	@Nullable
	public BooleanSourceExpression visitUnaryBooleanSourceExpression(SourceExpression visitedOperand,
			Function<SqlExpression, SqlExpression> construct,
			Function<SourceExpression, SourceExpression> expressionConstruct) {
		if (visitedOperand instanceof ISqlExpressionMarker) {
			ISqlExpressionMarker operand = (ISqlExpressionMarker) visitedOperand;

			return createBooleanMarker(construct.apply(operand.getSqlExpression()),
					operand.getSqlSource(), -1,
					expressionConstruct.apply(operand.getSourceExpression()));
		}
		return null;
	}

	/**
	 * Single-argument counterpart of checkBooleanArgs, with the same cast and the same
	 * ClassCastException for a non-boolean operand.
	 */
	public static Function<SourceExpression, SourceExpression> checkBooleanArg(
			Function<BooleanSourceExpression, SourceExpression> function) {
		return operand -> function.apply((BooleanSourceExpression) operand);
	}

	@Override
	protected BooleanSourceExpression visitNotSourceExpression(BooleanSourceExpression visitedOperand) {
		BooleanSourceExpression columnMarker = visitUnaryBooleanSourceExpression(visitedOperand, SqlExpressions::not,
				checkBooleanArg(SourceExpressions::not));
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitNotSourceExpression(visitedOperand);
	}

	@Override
	protected BooleanSourceExpression visitIsNullSourceExpression(SourceExpression visitedOperand) {
		BooleanSourceExpression columnMarker = visitUnaryBooleanSourceExpression(visitedOperand, SqlExpressions::isNull,
				SourceExpressions::isNull);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitIsNullSourceExpression(visitedOperand);
	}

	@Override
	protected BooleanSourceExpression visitNotNullSourceExpression(SourceExpression visitedOperand) {
		BooleanSourceExpression columnMarker = visitUnaryBooleanSourceExpression(visitedOperand, SqlExpressions::notNull,
				SourceExpressions::notNull);
		if (columnMarker != null) {
			return columnMarker;
		}

		return super.visitNotNullSourceExpression(visitedOperand);
	}

	@Override
	protected BooleanSourceExpression visitInSourceExpression(SourceExpression visitedOperand,
			List<SourceExpression> visitedExpressions) {
		// The operand and every listed value must be markers.
		if ((visitedOperand instanceof ISqlExpressionMarker)
				&& stream(visitedExpressions).allMatch(ISqlExpressionMarker.class::isInstance)) {
			List<ISqlExpressionMarker> markers = stream(visitedExpressions).map(ISqlExpressionMarker.class::cast)
					.collect(Collectors.toList());
			// The operand is appended last only for the common-source check and removed again
			// below, so the list then holds just the values.
			markers.add((ISqlExpressionMarker) visitedOperand);
			CommonSource commonSource = getCommonSource(markers);
			if (commonSource.isCommonSource()) {
				markers.remove(markers.size() - 1);
				// Values are gathered into a Set, so equal SQL values collapse into one; for
				// example a, a, b give a set of two, and the set does not keep the list's order.
				InSqlExpression expression = in(
						((ISqlExpressionMarker) visitedOperand).getSqlExpression(), stream(markers)
								.map(ISqlExpressionMarker::getSqlExpression).collect(Collectors.toSet()));
				// Lists.transform is a lazy view over markers, taken after the operand was
				// removed, so it covers the values only.
				return createBooleanMarker(expression, commonSource.getSqlSource(), -1, super
						.visitInSourceExpression(((ISqlExpressionMarker) visitedOperand).getSourceExpression(),
								Lists.transform(markers, ISqlExpressionMarker::getSourceExpression)));
			}
		}
		return super.visitInSourceExpression(visitedOperand, visitedExpressions);
	}

	@Override
	protected BooleanSourceExpression visitInSubSourceExpression(SourceExpression visitedOperand,
			Source visitedSubSource) {
		if (visitedOperand instanceof ISqlExpressionMarker) {
			// Only the operand needs to be a marker; the helper builds IN against the sub-query's
			// select when it can mark, otherwise it builds a source IN over the visited operand.
			return (BooleanSourceExpression) QueryWithSubSourceHelper.tryMarkQueryWithSubSource(this, canCreateColumns,
					boolean_(), true, visitedSubSource,
					selectOperator -> in(((ISqlExpressionMarker) visitedOperand).getSqlExpression(),
							selectOperator),
					src -> SourceExpressions.in(visitedOperand, src));
		}
		return super.visitInSubSourceExpression(visitedOperand, visitedSubSource);
	}

	@Override
	protected BooleanSourceExpression visitCastToBoolSourceExpression(SourceExpression visitedOperand) {
		if (visitedOperand instanceof ISqlExpressionMarker) {
			// An operand that is already a boolean marker is returned as it is, with no
			// conversion.
			if (visitedOperand instanceof BooleanSourceExpression) {
				return (BooleanSourceExpression) visitedOperand;
			}

			ISqlExpressionMarker expressionMarker = (ISqlExpressionMarker) visitedOperand;
			// Turns a value marker into a predicate for its database; getDbType throws if no SQL
			// source can be found.
			return createBooleanMarker(convertToBoolean(expressionMarker.getSqlExpression(),
					getDbType(expressionMarker.getSqlSource())), expressionMarker.getSqlSource(), -1,
					SourceExpressions.castToBool(expressionMarker.getSourceExpression()));
		}
		// An unmarked operand does not go to the base visitor; it is only wrapped with
		// makeBoolean.
		return makeBoolean(visitedOperand);
	}

	/**
	 * Value-to-predicate conversion: when the database has no boolean constant type, or its type
	 * maps SQL values as they are, the expression is returned unchanged; otherwise it is compared
	 * with the database's true constant.
	 */
	private static SqlExpression convertToBoolean(SqlExpression sqlExpression, DatabaseType dbType) {
		ISqlConstantCreator constantCreator = CommonConstantCreator.getConstantCreator(dbType);
		SqlConstantType type = constantCreator.getType(ResultClass.BOOLEAN);
		if ((type == null) || type.isFromSqlValueIdentity()) {
			return sqlExpression;
		} else {
			if (sqlExpression instanceof CaseSqlExpression) {
				CaseSqlExpression caseSqlExpression = (CaseSqlExpression) sqlExpression;
				// Recognises exactly the shape that convertFromBoolean builds: no else, two
				// branches, the first giving true and the second false, and the second condition
				// equal to NOT of the first. For CASE WHEN c THEN true WHEN NOT c THEN false the
				// result is c, so a round trip adds no wrappers.
				if (caseSqlExpression.getElseResultExpression() == null &&
						caseSqlExpression.getWhens().size() == 2
						&& constantCreator.true_().equals(
								caseSqlExpression.getWhens().get(0).getResultExpression())
						&& constantCreator.false_().equals(
								caseSqlExpression.getWhens().get(1).getResultExpression())
						&& not(caseSqlExpression.getWhens().get(0).getBooleanExpression())
								.equals(caseSqlExpression.getWhens().get(1).getBooleanExpression())) {
					return caseSqlExpression.getWhens().get(0).getBooleanExpression();
				}
			}
			// Any other value x becomes x = true.
			return eq(sqlExpression, constantCreator.true_());
		}
	}

	/**
	 * Predicate-to-value conversion, the inverse of convertToBoolean; when no conversion is needed
	 * the same instance is returned, which visitWithUpdatingStacks relies on for its reference
	 * comparison.
	 */
	static SqlExpression convertFromBoolean(SqlExpression sqlExpression, DatabaseType dbType) {
		ISqlConstantCreator constantCreator = CommonConstantCreator.getConstantCreator(dbType);
		SqlConstantType type = constantCreator.getType(ResultClass.BOOLEAN);
		if ((type == null) || type.isFromSqlValueIdentity()) {
			return sqlExpression;
		} else {
			SqlExpression trueExpression = constantCreator.true_();
			// A predicate of the form x = true is unwrapped to x, reversing convertToBoolean's
			// fallback.
			if (sqlExpression instanceof EqSqlExpression) {
				EqSqlExpression eqSqlExpression = (EqSqlExpression) sqlExpression;
				if (eqSqlExpression.getRight().equals(trueExpression)) {
					return eqSqlExpression.getLeft();
				}
			}
			SqlExpression falseExpression = constantCreator.false_();
			// Otherwise p becomes CASE WHEN p THEN true WHEN NOT p THEN false with no else, so
			// when p is NULL in SQL neither branch matches and the CASE yields NULL.
			return SqlExpressions.case_(
					when(sqlExpression, trueExpression),
					when(not(sqlExpression), falseExpression));
		}
	}

	/**
	 * EXISTS and NOT EXISTS differ only in the SQL factory; both mark with a boolean result type
	 * and otherwise fall back to the base visitor.
	 */
	@Override
	protected BooleanSourceExpression visitExistsSourceExpression(Source visitedSubSource) {
		return (BooleanSourceExpression) QueryWithSubSourceHelper.tryMarkQueryWithSubSource(this,
				canCreateColumns, boolean_(), true, visitedSubSource, SqlExpressions::exist,
				super::visitExistsSourceExpression);
	}

	@Override
	protected BooleanSourceExpression visitNotExistsSourceExpression(Source visitedSubSource) {
		return (BooleanSourceExpression) QueryWithSubSourceHelper.tryMarkQueryWithSubSource(this,
				canCreateColumns, boolean_(), true, visitedSubSource, SqlExpressions::notExist,
				super::visitNotExistsSourceExpression);
	}

	@Override
	protected BooleanSourceExpression visitLikeSourceExpression(SourceExpression visitedLeft,
			SourceExpression visitedRight, @Nullable SourceExpression visitedEscapeCharacter) {
		// The escape character is optional; when present it must be marked too.
		if (visitedLeft instanceof ISqlExpressionMarker && visitedRight instanceof ISqlExpressionMarker
				&& (visitedEscapeCharacter == null || visitedEscapeCharacter instanceof ISqlExpressionMarker)) {
			ISqlExpressionMarker left = (ISqlExpressionMarker) visitedLeft;
			ISqlExpressionMarker right = (ISqlExpressionMarker) visitedRight;
			ISqlExpressionMarker escapeCharacter = (ISqlExpressionMarker) visitedEscapeCharacter;
			CommonSource commonSource = getCommonSource(left, right, escapeCharacter);
			// A common source without a wrapper is not enough here, because the database type is
			// read from the wrapper.
			if (commonSource.isCommonSource() && commonSource.getSqlSource() != null) {
				LikeSqlExpression expression;
				// LIKE is built only for these four database types; for any other type the
				// expression stays null and the base visitor handles the predicate.
				if (commonSource.getSqlSource().isDbType(MS_SQL_SERVER, DBENG8, POSTGRESQL, SQLITE)) {
					expression = like(left.getSqlExpression(), right.getSqlExpression(),
							escapeCharacter == null ? null : escapeCharacter.getSqlExpression());
				} else {
					expression = null;
				}
				if (expression != null) {
					return createBooleanMarker(expression, commonSource.getSqlSource(), -1,
							super.visitLikeSourceExpression(left.getSourceExpression(),
									right.getSourceExpression(), escapeCharacter == null ? null
											: escapeCharacter.getSourceExpression()));
				}
			}
		}
		return super.visitLikeSourceExpression(visitedLeft, visitedRight, visitedEscapeCharacter);
	}

	/**
	 * Both overloads pass the visitor's external source alias along with the markers, so every
	 * common-source check in this class uses the same alias.
	 */
	public CommonSource getCommonSource(ISqlExpressionMarker... markers) {
		return CommonSource.getCommonSource(getExternalSourceAlias(), markers);
	}

	public CommonSource getCommonSource(Collection<ISqlExpressionMarker> markers) {
		return CommonSource.getCommonSource(getExternalSourceAlias(), markers);
	}

	/**
	 * Общий sql-источник посещаемого выражения: хранит идентификатор sql-источника, пока все
	 * подвыражения используют один и тот же источник.
	 */
	private static class CommonSqlSource {
		/**
		 * Turns false on the first conflicting id and never becomes true again.
		 */
		private boolean commonSqlSource = true;
		/**
		 * Null until the first non-null id is merged; a frame can stay common with a null id when
		 * no child reported a source.
		 */
		private SqlSourceId sqlSourceId = null;

		/**
		 * Null ids are ignored: merging A, null, A leaves the frame common with A, and a later B
		 * makes it not common while sqlSourceId stays A.
		 */
		private void merge(SqlSourceId sqlSourceId) {
			if (commonSqlSource) {
				if (this.sqlSourceId == null) {
					this.sqlSourceId = sqlSourceId;
				} else if (sqlSourceId != null && !this.sqlSourceId.equals(sqlSourceId)) {
					commonSqlSource = false;
				}
			}
		}

		/**
		 * A non-common child makes this frame non-common; a common child passes on only its id,
		 * which may be null.
		 */
		private void merge(CommonSqlSource other) {
			if (!other.commonSqlSource) {
				commonSqlSource = false;
			} else {
				this.merge(other.sqlSourceId);
			}
		}

		public boolean isCommonSqlSource() {
			return commonSqlSource;
		}

		public SqlSourceId getSqlSourceId() {
			return sqlSourceId;
		}
	}
}
