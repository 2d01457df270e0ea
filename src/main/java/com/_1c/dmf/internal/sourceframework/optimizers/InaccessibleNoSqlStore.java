/*
 * Stands in for a NoSQL store that must never be read or written: saving, clearing, querying and
 * even closing all throw UnsupportedOperationException. Only getType answers, so code that just
 * inspects the store's type can still run.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.nosql.INoSqlDocumentIterator;
import com._1c.dmf.nosql.INoSqlStore;
import com._1c.dmf.nosql.NoSqlStoreType;
import com._1c.dmf.nosql.OrderOptions;
import com._1c.dmf.nosql.expression.INoSqlExpression;

import java.util.List;
import java.util.Map;

/**
 * Placeholder store, whose data operations are not supported
 */
class InaccessibleNoSqlStore implements INoSqlStore {
  @Override
  public void save(Map<String, Object> documentData) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void save(List<Map<String, Object>> documentData) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public INoSqlDocumentIterator executeQuery(INoSqlExpression filter, OrderOptions orderOptions) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() {
    throw new UnsupportedOperationException();
  }

  /**
   * OTHER is returned rather than an exception, so type checks on the placeholder succeed.
   */
  @Override
  public NoSqlStoreType getType() {
    return NoSqlStoreType.OTHER;
  }
}
