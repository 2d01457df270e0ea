/*
 * Rewrites a source so its rows come back sorted by given columns, which works only for a
 * SqlSource. The original query is wrapped as a subquery under a new SELECT with ORDER BY. Null
 * means the sort could not be pushed into SQL, and callers must handle that.
 */
package com._1c.dmf.internal.sourceframework.source;

import static com._1c.dmf.source.Sources.orderBy;
import static com._1c.dmf.source.Sources.sqlSource;
import static com._1c.dmf.sql.expressions.SqlExpressions.column;
import static com._1c.dmf.sql.operators.SqlOperators.asc;
import static com._1c.dmf.sql.operators.SqlOperators.assign;
import static com._1c.dmf.sql.operators.SqlOperators.desc;
import static com._1c.dmf.sql.operators.SqlOperators.from;
import static com._1c.dmf.sql.operators.SqlOperators.select;
import static java8.util.stream.StreamSupport.stream;

import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SqlSource;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlQuery;
import com._1c.dmf.sql.expressions.ColumnSqlExpression;
import com._1c.dmf.sql.operators.ColumnAssignment;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.SubQueryTableSource;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;

import java.util.List;

import java8.util.stream.Collectors;

public final class OrderByHelper {

	private OrderByHelper() {
	}

	@Nullable
	public static Source getOrderedSource(Source source, List<OrderedSource.OrderBy> columns) {
		if (columns.isEmpty())
			return source;

		if (source instanceof SqlSource) {
			if (!stream(columns).map(OrderedSource.OrderBy::getColumn).allMatch(ColumnSourceExpression.class::isInstance))
				return null;
			SqlSource sqlSource = (SqlSource) source;
			SqlQuery selectQuery = sqlSource.getSqlQuery();

			// The outer query re-selects every inner column under its own name, so the column
			// classes and params of the original still line up. For example, inner columns id and
			// name sorted by name DESC give SELECT id, name FROM (inner) ORDER BY name DESC.
			SubQueryTableSource tableSource = from(selectQuery);
			ImmutableList.Builder<ColumnAssignment> selectList = ImmutableList.builderWithExpectedSize(selectQuery.getColumns().size());
			stream(selectQuery.getColumns())
					.map(columnName -> assign(columnName, column(tableSource, columnName)))
					.forEach(selectList::add);
			SelectOperator newSelect = select(selectList.build(), tableSource,
					stream(columns)
							.map(orderBy -> {
								SqlIdentifier name = ((ColumnSourceExpression) orderBy.getColumn()).getColumnName().toSqlName();
								ColumnSqlExpression column = column(tableSource, name);
								return orderBy.getOrder().equals(OrderedSource.Order.ASC) ? asc(column) : desc(column);
							})
							.collect(Collectors.toList()));

			// Keeps the original alias, column classes, params and id, so the rewritten source
			// stands in for the original in joins.
			return sqlSource(sqlSource.getAlias(), newSelect, sqlSource.getColumnClasses(), sqlSource.getParams(), sqlSource.getSqlSourceId());
		}

		return null;
	}

	/**
	 * Wraps each expression as an ascending sort key; the same null rules apply.
	 */
	@Nullable
	public static Source getOrderedSourceAsc(Source source, List<SourceExpression> columns) {
		return getOrderedSource(source,
				stream(columns)
						.map(column -> orderBy(column, OrderedSource.Order.ASC))
						.collect(Collectors.toList()));
	}
}
