/*
 * Stands in for an SQL connection that must never run anything. Every transaction, query, update,
 * batch and bulk-insert call throws UnsupportedOperationException. The few metadata queries
 * instead return fixed neutral answers.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.sql.DmlOperator;
import com._1c.dmf.sql.ISqlRowSet;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlOperator;
import com._1c.dmf.sql.expressions.ConstantSqlExpression;
import com._1c.dmf.sql.operators.TableDescription;
import com._1c.dmf.sqlframework.BulkColumnDescription;
import com._1c.dmf.sqlframework.CursorUsage;
import com._1c.dmf.sqlframework.IDbmsVersion;
import com._1c.dmf.sqlframework.ISqlConnection;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Placeholder connection, whose data operations are not supported
 */
class InaccessibleSqlConnection implements ISqlConnection {
  @Override
  public void beginTransaction() {
    throw new UnsupportedOperationException();
  }

  /**
   * Even asking whether a transaction is open throws, so the placeholder cannot be treated as an
   * idle connection.
   */
  @Override
  public boolean isTransactionStarted() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getTransactionId() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void commit() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void rollback() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void execute(SqlOperator sqlOperator) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void executeBatch(List<SqlOperator> sqlOperators) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(DmlOperator dmlOperator) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ISqlRowSet executeQuery(SqlOperator sqlQuery, Map<SqlIdentifier, ConstantSqlExpression> paramsMap) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ISqlRowSet executeQuery(SqlOperator sqlQuery) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ISqlRowSet executeQuery(SqlOperator sqlQuery, Map<SqlIdentifier, ConstantSqlExpression> paramsMap,
                                 CursorUsage cursorUsage) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ISqlRowSet executeQuery(SqlOperator sqlQuery, CursorUsage cursorUsage) {
    throw new UnsupportedOperationException();
  }

  /**
   * Closing throws too, so code that closes every connection it holds will get an exception from
   * this one.
   */
  @Override
  public void close() {
    throw new UnsupportedOperationException();
  }

  /**
   * Unlike isCancelled, this state query is not answered and throws.
   */
  @Override
  public boolean isClosed() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void evict() {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns null rather than throwing, so callers that read the database type must handle a null
   * result.
   */
  @Override
  public DatabaseType getDatabaseType() {
    return null;
  }

  /**
   * Same as the database type: null instead of an exception.
   */
  @Override
  public IDbmsVersion getDbmsVersion() {
    return null;
  }

  @Override
  public void cancelAllQueries() {
    throw new UnsupportedOperationException();
  }

  /**
   * Always false; cancelAllQueries throws, so the cancelled state can never change.
   */
  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public void bulkInsert(TableDescription tableDescription, List<BulkColumnDescription> columnDescriptions,
                         Iterator<Object[]> rowsData, boolean unsafe) {
    throw new UnsupportedOperationException();
  }
}
