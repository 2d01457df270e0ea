/*
 * Materializes the rows of the source's data into a temporary table. When no SQL source id is set,
 * the rows go to server-side storage; otherwise they go to a SQL database through a create-table
 * statement followed by batched inserts. evaluate first evaluates the data through the context,
 * opens its row set and picks the path, and either helper reads that row set until next() returns
 * false. The row set is closed when evaluate's try block ends. The returned engine has no columns,
 * because the table itself is the result.
 */
package com._1c.dmf.internal.sourceframework.source;

import com._1c.dmf.internal.sourceframework.CommonConstantCreator;
import com._1c.dmf.internal.sourceframework.EmptySourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEngine;
import com._1c.dmf.internal.sourceframework.ISourceEvaluationContext;
import com._1c.dmf.internal.sourceframework.ISourceEvaluator;
import com._1c.dmf.internal.sourceframework.ISqlConstantCreator;
import com._1c.dmf.internal.sourceframework.TemporaryTableStorage;
import com._1c.dmf.source.CreateTemporaryTableSource;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.operators.Column;
import com._1c.dmf.sql.operators.ColumnDefinition;
import com._1c.dmf.sql.operators.SqlOperators;
import com._1c.dmf.sql.operators.TableDescription;
import com._1c.dmf.sqlframework.ISqlExecutor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

public class CreateTemporaryTableSourceEvaluator implements ISourceEvaluator<CreateTemporaryTableSource> {
   /**
    * Counts every operator in a batch, including the create-table statement in the first one: with
    * 25000 rows there are 25001 operators, sent as batches of 10000, 10000 and 5001.
    */
   private static final int MAX_OPERATORS_IN_BATCH = 10000;

   @Override
   public ISourceEngine evaluate(CreateTemporaryTableSource source, ISourceEvaluationContext context) {
      ISourceEngine sourceEngine = context.evaluate(source.getData());
      try (IRowSet rowSet = sourceEngine.getRowSet(null)) {
         // For the SQL path, the table name is mapped to its SQL name for that source, and
         // constants are built by the creator chosen for that source's database type.
         if (source.getSqlSourceId() == null) {
            saveOnServer(rowSet, source.getTableName(), context);
         } else {
            insertToSql(rowSet, context.getSqlTemporaryTableName(
                  source.getTableName(), source.getSqlSourceId()), source.getSqlColumns(),
                  context.getSqlExecutors().get(source.getSqlSourceId()),
                  CommonConstantCreator.getConstantCreator(context.getDbType(source.getSqlSourceId())));
         }
      }
      return new EmptySourceEngine(ImmutableList.of());
   }

   @Override
   public Class<CreateTemporaryTableSource> evaluableType() {
      return CreateTemporaryTableSource.class;
   }

   private static void saveOnServer(IRowSet rowSet, SourceIdentifier tableName, ISourceEvaluationContext context) {
      TemporaryTableStorage.IRowStorage temporaryTable = context.createTemporaryTable(tableName);
      while (rowSet.next()) {
         // Stores the row from getDetachedRow, while the SQL path reads values from getRow only
         // within the current iteration.
         temporaryTable.add(rowSet.getDetachedRow());
      }
   }

   private static void insertToSql(IRowSet rowSet, TableDescription tableName, List<ColumnDefinition> sqlColumns,
                                   ISqlExecutor sqlExecutor, ISqlConstantCreator constantCreator) {
      // Each row-set column needs exactly one SQL column definition, matched by position; a count
      // mismatch throws before anything is sent.
      if (rowSet.getColumns().size() != sqlColumns.size()) {
         throw new SourceException(String.format("Types must be defined for all columns. Found %s;%s",
               rowSet.getColumns(), sqlColumns));
      }
      ImmutableList.Builder<Column> columns = ImmutableList.builderWithExpectedSize(sqlColumns.size());
      ImmutableList.Builder<SqlIdentifier> columnNamesBuilder = ImmutableList.builderWithExpectedSize(sqlColumns.size());
      for (int i = 0; i < sqlColumns.size(); i++) {
         // Names come from the row set's columns, each cast to ColumnSourceExpression and
         // converted to a SQL name, while types come from sqlColumns at the same index.
         SqlIdentifier columnName = ((ColumnSourceExpression) rowSet.getColumns().get(i))
               .getColumnName().toSqlName();
         columnNamesBuilder.add(columnName);
         columns.add(SqlOperators.column(columnName, sqlColumns.get(i)));
      }
      ImmutableList<SqlIdentifier> columnNames = columnNamesBuilder.build();
      // success becomes true only after the last batch has run, so a failure while reading rows,
      // building constants or executing any batch leads to the drop below.
      boolean success = false;
      try {
         List<SqlOperator> batch = Lists.newArrayListWithCapacity(MAX_OPERATORS_IN_BATCH);
         // The create-table statement heads the first batch, ahead of the inserts added after it.
         batch.add(SqlOperators.createTable(tableName, columns.build(), ImmutableSet.of(), false));
         while (rowSet.next()) {
            IRow row = rowSet.getRow();
            ImmutableList.Builder<SqlExpression> values = ImmutableList.builderWithExpectedSize(sqlColumns.size());
            for (int i = 0; i < sqlColumns.size(); i++) {
               Object value = row.getObject(i);
               // Each value becomes a literal through the constant creator, giving one insert
               // statement per row.
               values.add(constantCreator.createConstant(value));
            }
            batch.add(SqlOperators.insert(tableName, columnNames, values.build()));
            if (batch.size() == MAX_OPERATORS_IN_BATCH) {
               sqlExecutor.executeBatch(batch);
               batch.clear();
            }
         }
         // Sends the remainder; with zero rows this is the batch holding only the create-table
         // statement, so an empty table is still created.
         if (!batch.isEmpty()) {
            sqlExecutor.executeBatch(batch);
         }
         success = true;
      } finally {
         if (!success) {
            try {
               // Earlier batches may already have run, so the table is dropped to undo a partial
               // load.
               sqlExecutor.execute(SqlOperators.dropTable(tableName, true));
            } catch (Throwable e) {
               // cleanup failure is ignored so the original error propagates
            }
         }
      }
   }
}
