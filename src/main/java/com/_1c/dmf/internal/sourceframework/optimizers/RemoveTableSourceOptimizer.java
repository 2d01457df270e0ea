/*
 * Replaces table sources, and temporary table sources that carry an SqlSourceId, with SQL sources
 * whose select reads each column of the table under the same name. Alias, column types and
 * SqlSourceId pass through unchanged, so the rest of the tree sees the same columns. A single
 * visitor holding the base context is built in the constructor and reused by every optimizeSource
 * call.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.internal.sourceframework.ISourceBaseContext;
import com._1c.dmf.source.OrderedColumns;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.Sources;
import com._1c.dmf.source.SqlSourceId;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.operators.SelectOperator;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableReference;
import com.e1c.g5rt.utils.common.UuidUtil;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Оптимизатор, избавляющийся от использования {@link TableSource} при их наличии
 */
public class RemoveTableSourceOptimizer implements ISourceOptimizer
{
	private RemoveTableSourceVisitor visitor;
	
	public RemoveTableSourceOptimizer(ISourceBaseContext context)
	{
		// The visitor rejects a null context with NullPointerException, so construction of the
		// optimizer fails early rather than at first use.
		visitor = new RemoveTableSourceVisitor(context);
	}
	
	@Override
	public Source optimizeSource(Source source)
	{
		return visitor.visit(source);
	}
	
	/**
	 * Посетитель, заменяющий таблицы на
	 * <code>select</code>-запросы для выборки всех полей этих таблиц
	 */
	private static class RemoveTableSourceVisitor extends NonCloningSqlSourceVisitor
	{	
		private final ISourceBaseContext context;
		
		private RemoveTableSourceVisitor(ISourceBaseContext context)
		{
			super();
			Preconditions.checkNotNull(context, "context must not be null");
			this.context = context;
		}
		
		@Override
		protected Source visitTableSource_(
				SourceIdentifier alias,
				SqlIdentifier visitedTableName,
				List<SqlIdentifier> visitedColumns,
				List<Class<?>> columnClasses,
				SqlSourceId sqlSourceId)
		{
			TableReference table = SqlOperators.table(visitedTableName);
			// Each column is assigned from the same-named column of the table: for columns a and b
			// the select yields a from a and b from b.
			SelectOperator selectQuery = SqlOperators.select(
				StreamSupport.stream(visitedColumns)
					.map(name -> SqlOperators.assign(name, SqlExpressions.column(table, name)))
					.collect(Collectors.toList()),
				SqlOperators.from(table));
			// columnClasses is passed through in column order, matching the select list built from
			// visitedColumns.
			return Sources.sqlSource(alias, selectQuery, columnClasses, Collections.emptyList(), sqlSourceId);
		}
		
		@Override
		protected Source visitTemporaryTableSource(
				SourceIdentifier alias,
				SourceIdentifier temporaryTableName,
				OrderedColumns<Class<?>> columnClasses,
				SqlSourceId sqlSourceId)
		{
			// The context lookup of the physical temporary table name needs sqlSourceId; without
			// it the base visitor's handling is used.
			if (sqlSourceId != null)
			{
				// A new random UUID string is passed as the reference's first identifier, so each
				// visit of the same temporary table yields a distinct reference.
				TableReference table = SqlOperators.table(
						SqlIdentifier.name(UuidUtil.createRandomUUID().toString()),
						context.getSqlTemporaryTableName(temporaryTableName, sqlSourceId));
				// Column names are converted to SQL names before the same-name select list is
				// built.
				SelectOperator selectQuery = SqlOperators.select(
					StreamSupport.stream(columnClasses.getColumnNames())
						.map(SourceIdentifier::toSqlName)
						.map(name -> SqlOperators.assign(name, SqlExpressions.column(table, name)))
						.collect(Collectors.toList()),
					SqlOperators.from(table));
				return Sources.sqlSource(alias, selectQuery, columnClasses.getColumnExpressions(), Collections.emptyList(), sqlSourceId);
			}
			return super.visitTemporaryTableSource(alias, temporaryTableName, columnClasses, sqlSourceId);
		}
	}
}
