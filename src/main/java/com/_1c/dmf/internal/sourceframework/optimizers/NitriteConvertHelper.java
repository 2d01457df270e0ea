/*
 * Converts boolean source filters into Nitrite filter expressions. It returns null whenever any
 * part of an expression cannot be expressed, so the caller can keep that filter for DMF to
 * evaluate. convert dispatches on the expression type. And and Or go through collectOperands,
 * which flattens nested chains of the same operator and converts each leaf by calling convert
 * again. Comparisons and In ask the shared NoSqlSource which operand is a column of this source.
 * Gt and Gte are turned into the Lt and Lte path by swapping operands, so one method covers all
 * four comparisons.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.internal.sourceframework.nitrite.expression.NitriteExpressions;
import com._1c.dmf.source.ColumnNameAndClass;
import com._1c.dmf.source.NitriteExpression;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.AndSourceExpression;
import com._1c.dmf.source.expression.BinaryBooleanSourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.EqSourceExpression;
import com._1c.dmf.source.expression.GtSourceExpression;
import com._1c.dmf.source.expression.GteSourceExpression;
import com._1c.dmf.source.expression.InSourceExpression;
import com._1c.dmf.source.expression.LtSourceExpression;
import com._1c.dmf.source.expression.LteSourceExpression;
import com._1c.dmf.source.expression.NotSourceExpression;
import com._1c.dmf.source.expression.OrSourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

final class NitriteConvertHelper implements INoSqlConvertHelper<NitriteExpression> {

  /**
   * Column view of the source whose filters are being converted; every comparison and In
   * conversion asks it whether an operand is one of its columns and whether the other operand is
   * independent of it.
   */
  private final NoSqlSource source;

  /**
   * Starts true in the constructor; this class only stores the flag and exposes it through the two
   * accessors below.
   */
  private boolean canRemoveFilter;

  NitriteConvertHelper(NoSqlSource source) {
    Preconditions.checkNotNull(source, "source must not be null");
    this.source = source;
    this.canRemoveFilter = true;
  }

  @Override
  public boolean canRemoveFilter() {
    return canRemoveFilter;
  }

  @Override
  public void setCanRemoveFilter(boolean canRemoveFilter) {
    this.canRemoveFilter = canRemoveFilter;
  }

  /**
   * Null means the expression cannot become a Nitrite filter: either its type is not listed here,
   * or one of its parts failed. Through convertNot, convertAnd and convertOr, a failure anywhere
   * in the tree makes the whole tree return null, so no weaker partial filter is ever produced.
   */
  @Override
  @Nullable
  public NitriteExpression convert(BooleanSourceExpression expression) {
    if (expression instanceof NotSourceExpression) {
      return convertNot(((NotSourceExpression) expression).getOperand());
    } else if (expression instanceof AndSourceExpression) {
      return convertAnd((AndSourceExpression) expression);
    } else if (expression instanceof OrSourceExpression) {
      return convertOr((OrSourceExpression) expression);
    } else if (expression instanceof EqSourceExpression) {
      EqSourceExpression eqSourceExpression = (EqSourceExpression) expression;
      return convertEq(eqSourceExpression.getLeftExpression(), eqSourceExpression.getRightExpression());
    } else if (expression instanceof LtSourceExpression) {
      LtSourceExpression ltSourceExpression = (LtSourceExpression) expression;
      return convertLt(ltSourceExpression.getLeftExpression(), ltSourceExpression.getRightExpression(), false);
    } else if (expression instanceof LteSourceExpression) {
      LteSourceExpression lteSourceExpression = (LteSourceExpression) expression;
      return convertLt(lteSourceExpression.getLeftExpression(), lteSourceExpression.getRightExpression(), true);
    } else if (expression instanceof GtSourceExpression) {
      GtSourceExpression gtSourceExpression = (GtSourceExpression) expression;
      // a > b is handled as b < a, so convertLt receives the operands swapped; for example x > 5
      // becomes convertLt(5, x, false).
      return convertLt(gtSourceExpression.getRightExpression(), gtSourceExpression.getLeftExpression(), false);
    } else if (expression instanceof GteSourceExpression) {
      GteSourceExpression gteSourceExpression = (GteSourceExpression) expression;
      return convertLt(gteSourceExpression.getRightExpression(), gteSourceExpression.getLeftExpression(), true);
    } else if (expression instanceof InSourceExpression) {
      InSourceExpression inSourceExpression = (InSourceExpression) expression;
      return convertIn(inSourceExpression.getOperand(), inSourceExpression.getExpressions());
    } else {
      return null;
    }
  }

  /**
   * A single filter is returned unwrapped; two or more are combined with a Nitrite and.
   */
  @Override
  public NitriteExpression applyAnd(List<NitriteExpression> filters) {
    if (filters.size() == 1) {
      return filters.get(0);
    } else {
      return NitriteExpressions.and(filters);
    }
  }

  @Nullable
  private NitriteExpression convertNot(BooleanSourceExpression operand) {
    NitriteExpression filter = convert(operand);
    if (filter == null) {
      return null;
    }
    return NitriteExpressions.not(filter);
  }

  @Nullable
  private NitriteExpression convertAnd(AndSourceExpression andSourceExpression) {
    List<NitriteExpression> operands = collectOperands(andSourceExpression, AndSourceExpression.class);
    if (operands == null) {
      return null;
    }
    return applyAnd(operands);
  }

  @Nullable
  private NitriteExpression convertOr(OrSourceExpression orSourceExpression) {
    List<NitriteExpression> operands = collectOperands(orSourceExpression, OrSourceExpression.class);
    if (operands == null) {
      return null;
    }
    return NitriteExpressions.or(operands);
  }

  /**
   * Flattens chains of the same operator, so (a AND b) AND c yields [a, b, c]. An Or nested inside
   * an And is not flattened; it is converted as a whole through convert. Returns null if any leaf
   * fails.
   */
  @Nullable
  private List<NitriteExpression> collectOperands(BinaryBooleanSourceExpression expression,
      Class<? extends BinaryBooleanSourceExpression> clazz) {
    List<NitriteExpression> operands = Lists.newArrayList();
    if (addExpressions(operands, expression.getLeftExpression(), clazz)
        && addExpressions(operands, expression.getRightExpression(), clazz)) {
      return operands;
    }
    return null;
  }

  /**
   * Walks depth-first, left before right, so the list keeps the source order of the operands.
   * Returns false at the first leaf that cannot be converted; the partly filled list is then
   * discarded by collectOperands.
   */
  private boolean addExpressions(List<NitriteExpression> dest, BooleanSourceExpression expression,
      Class<? extends BinaryBooleanSourceExpression> clazz) {
    if (clazz.isInstance(expression)) {
      BinaryBooleanSourceExpression binaryBooleanSourceExpression = (BinaryBooleanSourceExpression) expression;
      return (addExpressions(dest, binaryBooleanSourceExpression.getLeftExpression(), clazz)
          && addExpressions(dest, binaryBooleanSourceExpression.getRightExpression(), clazz));
    }
    NitriteExpression convertedExpression = convert(expression);
    if (convertedExpression == null) {
      return false;
    }
    dest.add(convertedExpression);
    return true;
  }

  @Nullable
  private NitriteExpression convertEq(SourceExpression leftExpression, SourceExpression rightExpression) {
    // The column may be on either side; null when neither side is a column of this source, or when
    // the other side itself refers to this source.
    NoSqlSource.ColumnAndExpression columnAndExpression = source.getColumnAndExpression(leftExpression,
        rightExpression);
    if (columnAndExpression == null) {
      return null;
    }
    Class<?> columnClass = columnAndExpression.getColumn().getColumnClass();
    if (columnClass == String.class) {
      // equality on string columns is not converted to a Nitrite filter
      return null;
    }
    return NitriteExpressions.eq(columnAndExpression.getColumn().getColumnName(), columnAndExpression.getExpression());
  }

  @Nullable
  private NitriteExpression convertLt(SourceExpression leftExpression, SourceExpression rightExpression,
      boolean orEquals) {
    NoSqlSource.ColumnAndExpression columnAndExpression = source.getColumnAndExpression(leftExpression,
        rightExpression);
    if (columnAndExpression == null) {
      return null;
    }
    // Flipped means the column was the right operand, so the comparison reverses. Worked example:
    // x > 5 arrives as convertLt(5, x, false); x is found on the right, flipped is true, and the
    // result is gt(x, 5).
    if (columnAndExpression.isFlipped()) {
      return orEquals
          ? NitriteExpressions.gte(columnAndExpression.getColumn().getColumnName(), columnAndExpression.getExpression())
          : NitriteExpressions.gt(columnAndExpression.getColumn().getColumnName(), columnAndExpression.getExpression());
    } else {
      return orEquals
          ? NitriteExpressions.lte(columnAndExpression.getColumn().getColumnName(), columnAndExpression.getExpression())
          : NitriteExpressions.lt(columnAndExpression.getColumn().getColumnName(), columnAndExpression.getExpression());
    }
  }

  @Nullable
  private NitriteExpression convertIn(SourceExpression operand, List<SourceExpression> columns) {
    // The operand must be a column of this source; otherwise the In stays a DMF filter.
    ColumnNameAndClass column = source.getColumn(operand);
    if (column == null) {
      return null;
    }
    // If any listed value refers to this source's own alias, for example another column of the
    // same row, the values are not independent of the row and null is returned.
    if (source.isUsedBy(columns)) {
      return null;
    }
    return NitriteExpressions.in(column.getColumnName(), columns);
  }
}
