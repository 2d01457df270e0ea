/*
 * Provides a column view of one NoSQL source: its alias and a map from column identifiers to
 * column names and classes. It answers whether an expression is a column of this source and
 * whether another expression is independent of it. getColumn resolves column references.
 * getColumnAndExpression tries the left operand, then the right, and records which side held the
 * column. checkExpression and isUsedBy use UsedAliasesCollector to reject expressions that mention
 * the alias. getPossibleClasses lazily indexes column classes by column name.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.expression.ColumnSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Kind of wrapper for NoSql source - used to simplify conversion algorithm.
 */
final class NoSqlSource {

  private final SourceIdentifier alias;
  private final Map<SourceIdentifier, ColumnNameAndClass> columns;
  /**
   * Built on the first getPossibleClasses call and reused afterwards, never rebuilt.
   */
  private transient Map<String, Set<Class<?>>> possibleClasses = null;

  NoSqlSource(SourceIdentifier alias, Map<SourceIdentifier, ColumnNameAndClass> columns) {
    Preconditions.checkNotNull(alias, "alias must not be null");
    Preconditions.checkNotNull(columns, "columns must not be null");
    this.alias = alias;
    this.columns = columns;
  }

  @Nullable
  public ColumnNameAndClass getColumn(SourceExpression expression) {
    // A reference to another alias gives null. A reference to this alias whose column is not in
    // the map throws SourceException instead.
    if (expression instanceof ColumnSourceExpression) {
      ColumnSourceExpression columnSourceExpression = (ColumnSourceExpression) expression;
      if (columnSourceExpression.getSourceAlias().equals(alias)) {
        ColumnNameAndClass columnNameAndClass = columns.get(columnSourceExpression.getColumnName());
        if (columnNameAndClass == null) {
          throw new SourceException(String.format("Invalid column %s.%s", columnSourceExpression.getSourceAlias(),
              columnSourceExpression.getColumnName()));
        }
        return columnNameAndClass;
      }
    }
    return null;
  }

  @Nullable
  public ColumnAndExpression getColumnAndExpression(SourceExpression leftExpression,
      SourceExpression rightExpression) {
    // The left operand is tried first. In a.x = a.y, x is taken as the column, and checkExpression
    // then rejects a.y because it uses the same alias, so the result is null.
    ColumnNameAndClass column = getColumn(leftExpression);
    if (column != null) {
      return checkExpression(column, rightExpression, false);
    }
    column = getColumn(rightExpression);
    if (column != null) {
      return checkExpression(column, leftExpression, true);
    }
    return null;
  }

  /**
   * Several identifiers may share one column name with different classes, so each name maps to a
   * set.
   */
  public ImmutableSet<Class<?>> getPossibleClasses(String property) {
    if (possibleClasses == null) {
      // initializing
      possibleClasses = Maps.newHashMap();
      for (ColumnNameAndClass columnNameAndClass : columns.values()) {
        java8.util.Maps.computeIfAbsent(possibleClasses, columnNameAndClass.getColumnName(), k -> Sets.newHashSet())
            .add(columnNameAndClass.getColumnClass());
      }
    }
    return ImmutableSet.copyOf(possibleClasses.get(property));
  }

  /**
   * Returns true as soon as any expression mentions this source's alias.
   */
  public boolean isUsedBy(Iterable<SourceExpression> columns) {
    UsedAliasesCollector usedAliasesCollector = new UsedAliasesCollector();
    for (SourceExpression column : columns) {
      usedAliasesCollector.visit(column);
      if (usedAliasesCollector.getUsedAliases().contains(alias)) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  private ColumnAndExpression checkExpression(ColumnNameAndClass column, SourceExpression expression, boolean flipped) {
    UsedAliasesCollector usedAliasesCollector = new UsedAliasesCollector();
    usedAliasesCollector.visit(expression);
    if (usedAliasesCollector.getUsedAliases().contains(alias)) {
      return null;
    }
    return new ColumnAndExpression(column, expression, flipped);
  }

  /**
   * Flipped is true when the column was the right operand, so callers must reverse comparison
   * direction.
   */
  static final class ColumnAndExpression {
    private final ColumnNameAndClass column;
    private final SourceExpression expression;
    private final boolean flipped;

    private ColumnAndExpression(ColumnNameAndClass column, SourceExpression expression, boolean flipped) {
      Preconditions.checkNotNull(column, "column must not be null");
      Preconditions.checkNotNull(expression, "expression must not be null");
      this.column = column;
      this.expression = expression;
      this.flipped = flipped;
    }

    public ColumnNameAndClass getColumn() {
      return column;
    }

    public SourceExpression getExpression() {
      return expression;
    }

    public boolean isFlipped() {
      return flipped;
    }
  }

}
