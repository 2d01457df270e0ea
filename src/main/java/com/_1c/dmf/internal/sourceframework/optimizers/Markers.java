package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceAggregateFunction;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

/**
 * Содержит фабричные методы для создания маркеров различного вида и атрибуты маркеров, необходимые для
 * связывания объекта SourceExpression с объктом SqlExpression, и, при необходимости, с источником.
 */
public class Markers
{
	/**
	 * Создаёт маркер для sql-выражения {@code sqlExpression} с типом {@code resultType},
	 * связанный с исходным выражением {@code sourceExpression}.
	 *
	 * @param sqlExpression    SQL-выражение для маркировки
	 * @param resultType       тип возвращакемого значения
	 * @param sqlSource        источник данных
	 * @param id               номер колонки
	 * @param sourceExpression исходное выражение
	 * @return                 возвращает SqlExpression в соответствующей маркировке
	 */
	public static SourceExpression createMarker(SqlExpression sqlExpression,
												ResultType resultType,
												@Nullable SqlSourceWrapper sqlSource,
												int id,
												SourceExpression sourceExpression)
	{
		// The three-argument overload picks detached or column marker by whether sqlSource is
		// null; the source expression is attached afterwards because neither constructor takes it.
		SourceExpression markerExpression = createMarker(sqlExpression, resultType, sqlSource, id);

		// Safe to cast because every marker built by the four-argument overload implements
		// ISqlExpressionMarker through ISqlColumnMarker or ISqlDetachedExpressionMarker.
		ISqlExpressionMarker marker = (ISqlExpressionMarker)markerExpression;
		marker.setSourceExpression(sourceExpression);

		return markerExpression;
	}

	/**
	 * Создаёт маркер для sql-выражения {@code sqlExpression} с типом {@code resultType}.
	 *
	 * @param sqlExpression     SQL-выражение для маркировки
	 * @param resultType        тип возвращакемого значения
	 * @param sqlSource         источник данных
	 * @return                  возвращает SqlExpression в соответствующей маркировке
	 */
	public static SourceExpression createMarker(SqlExpression sqlExpression,
												ResultType resultType,
												@Nullable SqlSourceWrapper sqlSource)
	{
		// -1 is the column number used when the caller gives none; with a null source it is
		// dropped, since the detached marker keeps no column.
		return createMarker(sqlExpression, resultType, sqlSource, -1);
	}

	/**
	 * Создаёт маркер для sql-выражения {@code sqlExpression} с типом {@code resultType}.
	 * Без источника создаётся маркер, не привязанный к колонке.
	 *
	 * @param sqlExpression    SQL-выражени для маркировки
	 * @param resultType       тип возвращакемого значения
	 * @param sqlSourceWrapper источник данных
	 * @param columnNumber     номер колонки
	 * @return                 возвращает SqlExpression в соответствующей маркировке
	 */
	public static SourceExpression createMarker(SqlExpression sqlExpression,
												ResultType resultType,
												@Nullable SqlSourceWrapper sqlSourceWrapper,
												int columnNumber)
	{
		SourceExpression markerExpression;
		// A null wrapper yields a marker whose getSqlSource always returns null and which has no
		// column number at all.
		if (sqlSourceWrapper == null)
		{
			markerExpression = new SqlDetachedExpressionMarker(sqlExpression, resultType);
		}
		else
		{
            markerExpression = new SqlColumnMarker(sqlExpression, sqlSourceWrapper, resultType, columnNumber);
		}

		return markerExpression;
	}

	/**
	 * Создаёт маркер для bool-sql-выражения {@code sqlExpression},
	 * связанный с исходным выражением {@code sourceExpression}.
	 *
	 * @param sqlExpression    SQL-выражение для маркировки
	 * @param sqlSourceWrapper источник данных
	 * @param columnNumber     номер колонки
	 * @param sourceExpression исходное выражение
	 * @return                 возвращает SqlExpression в соответствующей маркировке
	 */
	public static BooleanSourceExpression createBooleanMarker(SqlExpression sqlExpression,
															  @Nullable SqlSourceWrapper sqlSourceWrapper,
															  int columnNumber,
															  SourceExpression sourceExpression)
	{
		// Same split as createMarker, but the result type is fixed to boolean, so no ResultType is
		// taken.
		BooleanSourceExpression booleanMarkerExpr = createBooleanMarker(sqlExpression, sqlSourceWrapper, columnNumber);
		ISqlExpressionMarker marker = (ISqlExpressionMarker)booleanMarkerExpr;
		marker.setSourceExpression(sourceExpression);

		return booleanMarkerExpr;
	}

	/**
	 * Создаёт маркер для sql-выражения {@code sqlExpression}, и результатом его исполнения является bool-значение.
	 *
	 * @param sqlExpression    SQL-выражени для маркировки
	 * @param sqlSourceWrapper источник данных
	 * @return                 возвращает BooleanExpression в соответствующей маркировке
	 */
	public static BooleanSourceExpression createBooleanMarker(SqlExpression sqlExpression, @Nullable SqlSourceWrapper sqlSourceWrapper)
	{
		// Passes -1 as the column number when none is given, as the non-boolean overload does.
		return createBooleanMarker(sqlExpression, sqlSourceWrapper, -1);
	}

	/**
	 * Создаёт маркер для sql-выражения {@code sqlExpression}, и результатом его исполнения является bool-значение.
	 * Без источника создаётся маркер, не привязанный к колонке.
	 *
	 * @param sqlExpression    SQL-выражени для маркировки
	 * @param sqlSourceWrapper источник данных
	 * @param columnNumber     номер колонки
	 * @return                 возвращает BooleanExpression в соответствующей маркировке
	 */
	public static BooleanSourceExpression createBooleanMarker(SqlExpression sqlExpression,
															  @Nullable SqlSourceWrapper sqlSourceWrapper,
															  int columnNumber)
	{
		if (sqlSourceWrapper == null)
		{
			return new BooleanSqlDetachedExpressionMarker(sqlExpression);
		}
		else
		{
            return new BooleanSqlColumnMarker(sqlExpression, sqlSourceWrapper, columnNumber);
		}
	}

	/**
	 * Создаёт маркер для sql-агрегат-функции {@code sqlExpression} с типом {@code resultType},
	 * связанный с исходной агрегат-функцией {@code aggregateFunction}.
	 *
	 * @param sqlExpression     SQL-выражение для маркировки
	 * @param aggregateFunction исходная аггрегат функция
	 * @param sqlSource         источник данных
	 * @param resultType        тип возвращакемого значения
	 * @return                  <tt>SqlAggregateFunctionMarker</tt>, являющийся маркером для SQL выражения
	 */
	public static SqlAggregateFunctionMarker createAggregateFunctionMarker(SqlExpression sqlExpression,
																		   SourceAggregateFunction aggregateFunction,
																		   SqlSourceWrapper sqlSource,
																		   ResultType resultType)
	{
		// The constructor rejects a null source here, unlike the column and detached markers, and
		// rejects wrapping another SqlAggregateFunctionMarker.
		return new SqlAggregateFunctionMarker(sqlExpression, aggregateFunction, sqlSource, resultType);
	}

	/**
	 * Маркер для выражений, привязанный к колонке источника.
	 * NB! Если необходимо связать исходное выражение, нужно использовать SqlColumnMarker#setSourceExpression explicitly.
	 */
	private static final class SqlColumnMarker extends SourceExpression implements ISqlColumnMarker
	{
		/**
		 * sqlExpression, sqlSource and columnNumber are mutable through setters so later passes
		 * can rebind the marker; resultType is fixed at construction.
		 */
		private SqlExpression sqlExpression;
		/**
		 * Stays null until setSourceExpression is called; only the overloads taking a
		 * sourceExpression do that.
		 */
		private SourceExpression sourceExpression;
		private SqlSourceWrapper sqlSource;
		private ResultType resultType;
		private int columnNumber;

		private SqlColumnMarker(
				SqlExpression sqlExpression,
                @Nullable SqlSourceWrapper sqlSource,
                ResultType resultType,
				int columnNumber)
		{
            // The message names complexSqlExpression although the checked argument is
            // sqlExpression; the check itself fails fast on null.
            Preconditions.checkNotNull(sqlExpression, "complexSqlExpression must not be null");
			Preconditions.checkNotNull(resultType, "resultType must not be null");
			this.sqlExpression = sqlExpression;
			// sqlSource may be null here even for a column marker, because the constructor does
			// not check it and setSqlSource also accepts null.
			this.sqlSource = sqlSource;
			this.resultType = resultType;
			this.columnNumber = columnNumber;
		}

		@Override
		public SqlExpression getSqlExpression()
		{
			return sqlExpression;
		}

		@Nullable
		@Override
		public SqlSourceWrapper getSqlSource()
		{
			return sqlSource;
		}

		@Override
		public SourceExpression getSourceExpression()
		{
			return sourceExpression;
		}

		@Override
		public void setSourceExpression(SourceExpression sourceExpression)
		{
			this.sourceExpression = sourceExpression;
		}

		@Override
		public void setSqlExpression(SqlExpression expression)
		{
			// No null check here, so a null set through this setter is only caught where the
			// expression is later used.
			this.sqlExpression = expression;
		}

		@Override
		public void setSqlSource(@Nullable SqlSourceWrapper sqlSource)
		{
			this.sqlSource = sqlSource;
		}

		@Override
		public ResultType getResultType()
		{
			return resultType;
		}

		@Override
		public int getColumnNumber()
		{
			return columnNumber;
		}

		@Override
		public void setColumnNumber(int columnNumber)
		{
			this.columnNumber = columnNumber;
		}

		/**
		 * Identity equality: two markers over equal SQL expressions stay distinct keys in maps and
		 * sets, so each marker tracks its own occurrence.
		 */
		@Override
		public boolean equals(Object obj)
		{
			return this == obj;
		}

		@Override
		public int hashCode()
		{
			// Must stay consistent with the identity-based equals.
			return System.identityHashCode(this);
		}
	}

	/**
	 * Boolean-маркер для выражений, привязанный к колонке источника.
	 * NB! Если необходимо связать исходное выражение, нужно использовать
	 * BooleanSqlColumnMarker#setSourceExpression explicitly.
	 */
	private static final class BooleanSqlColumnMarker extends BooleanSourceExpression implements ISqlColumnMarker
	{
		/**
		 * Same mutable layout as SqlColumnMarker but without a resultType field, since the type is
		 * always boolean.
		 */
		private SqlExpression sqlExpression;
		private SourceExpression sourceExpression;
		private SqlSourceWrapper sqlSource;
		private int columnNumber;

		private BooleanSqlColumnMarker(SqlExpression sqlExpression,
									   @Nullable SqlSourceWrapper sqlSource,
									   int columnNumber)
		{
			Preconditions.checkNotNull(sqlExpression, "complexSqlExpression must not be null");
			this.sqlExpression = sqlExpression;
			this.sqlSource = sqlSource;
			this.columnNumber = columnNumber;
		}

		@Override
		public SqlExpression getSqlExpression()
		{
			return sqlExpression;
		}

		@Nullable
		@Override
		public SqlSourceWrapper getSqlSource()
		{
			return sqlSource;
		}

		@Override
		public SourceExpression getSourceExpression()
		{
			return sourceExpression;
		}

		@Override
		public void setSourceExpression(SourceExpression sourceExpression)
		{
			this.sourceExpression = sourceExpression;
		}

		@Override
		public void setSqlExpression(SqlExpression sqlExpression)
		{
			this.sqlExpression = sqlExpression;
		}

		@Override
		public void setSqlSource(@Nullable SqlSourceWrapper sqlSource)
		{
			this.sqlSource = sqlSource;
		}

		@Override
		public ResultType getResultType()
		{
			// Always boolean regardless of the wrapped SQL expression.
			return ResultType.boolean_();
		}

		@Override
		public int getColumnNumber()
		{
			return columnNumber;
		}

		@Override
		public void setColumnNumber(int columnNumber)
		{
			this.columnNumber = columnNumber;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Identity equality, matching the other markers.
			return this == obj;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(this);
		}
	}

	/**
	 * Маркер для Sql-выражения. В отличие от {@link ISqlColumnMarker} запрос
	 * {@link ISqlDetachedExpressionMarker#getSqlSource()} всегда вернёт {@code null}.
	 * <p>
	 * NB! Если необходимо связать исходное выражение, нужно использовать
	 * SqlDetachedExpressionMarker#setSourceExpression explicitly.
	 */
	private static final class SqlDetachedExpressionMarker extends SourceExpression
			implements ISqlDetachedExpressionMarker
	{
		/**
		 * Expression and type are final: a detached marker cannot be rebound, unlike the column
		 * markers.
		 */
		private final SqlExpression sqlExpression;
		private SourceExpression sourceExpression;
		private final ResultType resultType;

		private SqlDetachedExpressionMarker(SqlExpression sqlExpression, ResultType resultType)
		{
			Preconditions.checkNotNull(sqlExpression, "complexSqlExpression must not be null");
			Preconditions.checkNotNull(resultType, "resultType must not be null");
			this.sqlExpression = sqlExpression;
			this.resultType = resultType;
		}

		@Override
		public SqlExpression getSqlExpression()
		{
			return sqlExpression;
		}

		@Override
		public SourceExpression getSourceExpression()
		{
			return sourceExpression;
		}

		@Override
		public void setSourceExpression(SourceExpression sourceExpression)
		{
			this.sourceExpression = sourceExpression;
		}

		@Override
		public ResultType getResultType()
		{
			return resultType;
		}

		@Nullable
		@Override
		public SqlSourceWrapper getSqlSource()
		{
			// Always null; this is what distinguishes detached markers from column markers for
			// callers checking getSqlSource.
			return null;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Identity equality, as for all markers in this class.
			return this == obj;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(this);
		}
	}

	/**
	 * Boolean-маркер для Sql-выражений без источника.
	 * <p>
	 * NB! Если необходимо связать исходное выражение, нужно использовать
	 * ISqlExpressionMarker#setSourceExpression explicitly.
	 */
	private static final class BooleanSqlDetachedExpressionMarker extends BooleanSourceExpression
			implements ISqlDetachedExpressionMarker
	{
		private final SqlExpression sqlExpression;
		private SourceExpression sourceExpression;

		private BooleanSqlDetachedExpressionMarker(SqlExpression sqlExpression)
		{
			Preconditions.checkNotNull(sqlExpression, "complexSqlExpression must not be null");
			this.sqlExpression = sqlExpression;
		}

		@Override
		public SqlExpression getSqlExpression()
		{
			return sqlExpression;
		}

		@Override
		public SourceExpression getSourceExpression()
		{
			return sourceExpression;
		}

		@Override
		public void setSourceExpression(SourceExpression sourceExpression)
		{
			this.sourceExpression = sourceExpression;
		}

		@Override
		public ResultType getResultType()
		{
			// Always boolean, mirroring BooleanSqlColumnMarker.
			return ResultType.boolean_();
		}

		@Nullable
		@Override
		public SqlSourceWrapper getSqlSource()
		{
			return null;
		}

		@Override
		public boolean equals(Object obj)
		{
			return this == obj;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(this);
		}
	}

	/**
	 * Маркер для агрегатных функций.
	 */
	static final class SqlAggregateFunctionMarker extends SourceAggregateFunction
	{
		/**
		 * All fields are final and non-null, checked in the constructor.
		 */
		private final SqlExpression sqlExpression;
		private final SourceAggregateFunction sourceAggregateFunction;
		private final SqlSourceWrapper sqlSource;
		private final ResultType resultType;

		private SqlAggregateFunctionMarker(
				SqlExpression sqlExpression,
				SourceAggregateFunction sourceAggregateFunction,
				SqlSourceWrapper sqlSource,
				ResultType resultType)
		{
			Preconditions.checkNotNull(sqlExpression, "sqlExpression must not be null");
			Preconditions.checkNotNull(sourceAggregateFunction, "sourceAggregateFunction must not be null");
			// Forbids nesting, so getSourceAggregateFunction always returns the original function,
			// never another marker.
			Preconditions.checkArgument(!(sourceAggregateFunction instanceof SqlAggregateFunctionMarker),
					"sourceAggregateFunction must not be SqlAggregateFunctionMarker");
			Preconditions.checkNotNull(sqlSource, "sqlSourceAlias must not be null");
			Preconditions.checkNotNull(resultType, "resultType must not be null");
			this.sqlExpression = sqlExpression;
			this.sourceAggregateFunction = sourceAggregateFunction;
			this.sqlSource = sqlSource;
			this.resultType = resultType;
		}

		public SqlExpression getSqlExpression()
		{
			return sqlExpression;
		}

		public SourceAggregateFunction getSourceAggregateFunction()
		{
			return sourceAggregateFunction;
		}

		public SqlSourceWrapper getSqlSource()
		{
			return sqlSource;
		}

		public ResultType getResultType()
		{
			return resultType;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Identity equality, so two markers for equal aggregates are kept apart.
			return this == obj;
		}

		@Override
		public int hashCode()
		{
			return System.identityHashCode(this);
		}
	}

	/** Только статические методы. */
	private Markers()
	{

	}
}
