package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.sql.ISqlRow;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.utils.common.BigDecimalUtil;
import com.google.common.collect.Iterators;

import java.math.BigDecimal;
import java.util.Iterator;

import java8.util.function.Function;

/**
 * Interface for creating {@link ConstantSqlExpression SQL constants}.
 */
public interface ISqlConstantCreator {

	/**
	 * Returns class which will be used to store/get constant of the given type.
	 * 
	 * @param constantType
	 *            java type of the constant value
	 * @return class
	 */
	Class<?> getSqlClass(Class<?> constantType);

	/**
	 * Converts value from SQL compatible class to source compatible one.
	 * 
	 * @param constantClass
	 *            constant class
	 * @param convertedValue
	 *            value
	 * @return converted value
	 */
	Object convert(Class<?> constantClass, @Nullable Object convertedValue);

	/**
	 * Returns SQL-specific info about constant with given class or <tt>null</tt> if the class is not supported for such
	 * constants.
	 *
	 * @param resultClass
	 *            IRow result class
	 *
	 * @return SQL-specific constant info
	 */
	@Nullable
	SqlConstantType getType(ResultType.ResultClass resultClass);

	/**
	 * Returns SQL-specific info about constant for the given class and values or <tt>null</tt> if this value is not
	 * supported for such constants.
	 *
	 * @param resultClass
	 *            IRow result class
	 * @param values
	 *            values
	 *
	 * @return SQL-specific constant info
	 */
	@Nullable
	SqlConstantType getType(ResultType.ResultClass resultClass, Iterator<?> values);

	/**
	 * Create SQL-specific info about {@link ResultType.ResultClass#NUMERIC} constant or <tt>null</tt>.
	 *
	 * @param precision
	 *            numeric precision
	 * @param scale
	 *            numeric scale
	 *
	 * @return SQL-specific constant info or <tt>null</tt>
	 */
	@Nullable
	SqlConstantType getNumericType(int precision, int scale);

	/**
	 * Creates {@link ConstantSqlExpression constant} with a given value and a given result class, or <tt>null</tt> if
	 * the result class is unknown.
	 *
	 * @param class_
	 *            result class
	 * @param value
	 *            value
	 *
	 * @return the created SQL constant
	 */
	@Nullable
	default ConstantSqlExpression createConstant(ResultType.ResultClass class_, @Nullable Object value) {
		// A null value never reaches getType, so it yields a null constant even when the result
		// class is unknown.
		if (value == null) {
			return SqlExpressions.nullConstant();
		} else {
			// The value is passed as a one-element iterator so the type can depend on the value
			// itself, not only on its class.
			SqlConstantType type = getType(class_, Iterators.singletonIterator(value));
			if (type == null) {
				// Null here means the class or value is unsupported; callers must handle it,
				// unlike the one-argument overload, which throws.
				return null;
			}
			Function<Object, Object> toSqlValue = type.getToSqlValue();
			return SqlExpressions.constant(type.getSqlType(), toSqlValue.apply(value));
		}
	}

	/**
	 * Creates {@link ConstantSqlExpression constant} with the given value. On unknown value classes throws
	 * SourceException
	 *
	 * @param value
	 *            value
	 *
	 * @return the created SQL constant
	 */
	default ConstantSqlExpression createConstant(@Nullable Object value) {
		if (value == null) {
			return SqlExpressions.nullConstant();
		} else {
			// The result class is derived from the runtime class of the value, so an unsupported
			// Java class fails here with SourceException.
			SqlConstantType type =
				getType(ResultType.resultClassFromType(value.getClass()), Iterators.singletonIterator(value));
			if (type == null) {
				throw new SourceException(String.format("Unsupported constant class: %s", value.getClass()));
			} else {
				Function<Object, Object> toSqlValue = type.getToSqlValue();
				return SqlExpressions.constant(type.getSqlType(), toSqlValue.apply(value));
			}
		}
	}

	/**
	 * Reads constant from the row.
	 *
	 * @param constantClass
	 *            expected constant class
	 * @param row
	 *            source row
	 * @param i
	 *            constant number in the row
	 * @return the read constant
	 */
	default Object readConstant(Class<?> constantClass, ISqlRow row, int i) {
		// The row is read as the SQL-side class and only converted back to the requested class
		// afterwards.
		Class<?> infClass = getSqlClass(constantClass);
		Object result = row.getObject(i, infClass);
		if (result instanceof BigDecimal) {
			// BigDecimal results are normalized before conversion, so values that differ only in
			// scale come back in the same form.
			result = BigDecimalUtil.normalize((BigDecimal)result);
		}
		return convert(constantClass, result);
	}

	/**
	 * @return SQL expression that is always true, like <tt>true</tt> or <tt>1=1</tt>.
	 */
	SqlExpression true_();

	/**
	 * @return SQL expression that is always false, like <tt>false</tt> or <tt>1=0</tt>.
	 */
	SqlExpression false_();
}
