/*
 * Supplies the DbEng flavour of SQL constant typing to the constant-building logic inherited from
 * the base class. Constant classes and values pass through unchanged. Booleans map to the logical
 * type and local date-times to the datetime type. Decimal constants get a numeric type sized to
 * fit every value in the batch. One shared instance is reached through the static accessor.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.ResultType;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.types.dbeng.DbEngTypes;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.Iterator;

public final class DbEngConstantCreator extends AbstractSqlConstantCreator {

	private static final DbEngConstantCreator INSTANCE = new DbEngConstantCreator();

	private DbEngConstantCreator() {
		// private construct
	}

	public static DbEngConstantCreator dbEngConstantCreator() {
		return INSTANCE;
	}

	@Override
	public Class<?> getSqlClass(Class<?> constantClass) {
		return constantClass;
	}

	@Override
	public Object convert(Class<?> constantClass, @Nullable Object value) {
		return value;
	}

	@Override
	@Nullable
	public SqlConstantType getType(ResultType.ResultClass resultClass, Iterator<?> objects) {
		if (resultClass == ResultType.ResultClass.BIG_DECIMAL) {
			// The type has to hold the widest integer part and the widest fraction part of all values
			int maxIntegerPart = 0;
			int maxFractionPart = 0;
			while (objects.hasNext()) {
				// The iterator must yield only BigDecimal values or nulls; any other element fails
				// this cast with ClassCastException.
				BigDecimal nextObject = (BigDecimal) objects.next();
				if (nextObject != null) {
					// Precision minus scale is the number of integer digits, for example 123.45
					// (precision 5, scale 2) gives 3. For 1E+3 (precision 1, scale -3) it gives 4,
					// while its negative scale never raises the fraction maximum.
					if (nextObject.precision() - nextObject.scale() > maxIntegerPart) {
						maxIntegerPart = nextObject.precision() - nextObject.scale();
					}
					if (nextObject.scale() > maxFractionPart) {
						maxFractionPart = nextObject.scale();
					}
				}
			}
			// Values 123.45 and 0.5 give integer part 3 and fraction 2, so numeric(5, 2). Null
			// elements are skipped, so an empty or all-null batch yields numeric(0, 0).
			return getNumericType(maxIntegerPart + maxFractionPart, maxFractionPart);
		}
		// Every result class other than BIG_DECIMAL ignores the values and is resolved by the
		// single-argument overload.
		return getType(resultClass);
	}

	@Override
	public SqlConstantType getNumericType(int precision, int scale) {
		return new SqlConstantType(DbEngTypes.numeric(precision, scale));
	}

	@Override
	protected ImmutableMap<ResultType.ResultClass, SqlConstantType> getSpecificConstantTypes() {
		return ImmutableMap.of( //
				ResultType.ResultClass.BOOLEAN, new SqlConstantType(DbEngTypes.logical()),
				ResultType.ResultClass.LOCAL_DATE_TIME, new SqlConstantType(DbEngTypes.datetime()));
	}

	@Override
	protected SqlExpression getTrue() {
		return SqlExpressions.constant(DbEngTypes.logical(), true);
	}

	@Override
	protected SqlExpression getFalse() {
		return SqlExpressions.constant(DbEngTypes.logical(), false);
	}

}
