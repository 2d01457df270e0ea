/*
 * A row with no data that records whether any caller tried to read its values or columns. Every
 * read returns null or an empty list and raises the flag, which isFailed then reports.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

/**
 * Row without data, that remembers whether its data or columns were requested
 */
class InapplicableRow implements IRow {

  /**
   * Set by getObject and getColumns; never reset, so one access marks the row for good.
   */
  private boolean failed = false;

  @Nullable
  @Override
  public Object getObject(SourceIdentifier sourceAlias, SourceIdentifier columnName) {
    failed = true;
    return null;
  }

  @Override
  public Object getObject(int columnIndex) {
    failed = true;
    return null;
  }

  /**
   * Asking for aliases does not count as an access and leaves the flag untouched.
   */
  @Override
  public ImmutableSet<SourceIdentifier> getPossibleSourceAliases() {
    return ImmutableSet.of();
  }

  @Override
  public ImmutableList<ColumnSourceExpression> getColumns() {
    failed = true;
    return ImmutableList.of();
  }

  public boolean isFailed() {
    return failed;
  }
}
