/*
 * Reads one column's value from the row passed in, looking it up by the pair of source alias and
 * column name, so the row decides what that pair yields.
 */
package com._1c.dmf.internal.sourceframework.expression;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.SourceIdentifier;
import com.e1c.annotations.Nullable;

public class ColumnSourceExpressionFunction implements ISourceExpressionFunction {

	private final SourceIdentifier sourceAlias;
	private final SourceIdentifier columnName;
	
	public ColumnSourceExpressionFunction(SourceIdentifier sourceAlias,
										SourceIdentifier columnName) {
		this.sourceAlias = sourceAlias;
		this.columnName = columnName;
	}
	
	@Override
	@Nullable
	public Object apply(IRow row) {
		return row.getObject(sourceAlias, columnName);
	}
}
