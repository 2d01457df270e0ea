/*
 * Evaluates a nested source for the current row and returns its single value, or null when the
 * source yields no rows.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.google.common.collect.ImmutableList;

/**
 * Функция скалярного запроса (запрос, возвращающий одно значение)
 */
public class ScalarSourceExpressionFunction implements ISourceExpressionFunction
{
	private final ISourceEngine source;
	
	public ScalarSourceExpressionFunction(ISourceEngine source)
	{
		this.source = source;
	}

	@Override
	public Object apply(IRow row)
	{
		// Try-with-resources closes the row set on every exit, including the thrown exceptions.
		try (IRowSet rowSet = source.getRowSet(row))
		{
			ImmutableList<ColumnSourceExpression> columns = rowSet.getColumns();
			if (columns.size() != 1)
			{
				throw new SourceException(String.format("SubSource should contain exactly 1 column. Found %d(%s)",
						columns.size(), columns));
			}
			// An empty result is not an error and maps to null.
			if (!rowSet.next())
			{
				return null;
			}
			Object value = rowSet.getRow().getObject(0);
			// Advancing once more after the value is read detects a second row.
			if (rowSet.next())
			{
				throw new SourceException("Row set contains more than 1 row");
			}
			return value;
		}
	}
}
