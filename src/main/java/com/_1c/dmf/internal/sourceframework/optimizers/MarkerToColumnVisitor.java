/*
 * Turns the marker-based tree built by the optimizer back into plain source expressions and SQL
 * sources. Each SqlSourceWrapper first has this visitor applied to its own contents, then is
 * replaced by the SQL source it builds. Column markers become the column expressions of their SQL
 * source. Detached markers give back the expression they hold, and compose nodes tagged as
 * non-convertible are dropped in favor of their operand.
 */
package com._1c.dmf.internal.sourceframework.optimizers;

import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.BooleanSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;

import java8.util.function.Function;

/**
 * Visitor, that replaces column markers with column expressions and converts SqlSourceWrapper back into SQL sources
 */
final class MarkerToColumnVisitor extends NonCloningSqlSourceVisitor {

  @Override
  public Source visit(Source source) {
    if (source instanceof SqlSourceWrapper) {
      SqlSourceWrapper sqlSourceWrapper = (SqlSourceWrapper) source;
      // Contents are visited before toSqlSource, so the rebuilt source holds no markers.
      sqlSourceWrapper.applyVisitor(this);
      return sqlSourceWrapper.toSqlSource();
    }
    return super.visit(source);
  }

  @Override
  public SourceExpression visit(SourceExpression expression) {
    if (expression instanceof ISqlColumnMarker) {
      return getColumnExpression((ISqlColumnMarker) expression);
    } else if (expression instanceof ISqlDetachedExpressionMarker) {
      // The stored expression is returned without being visited again.
      return ((ISqlDetachedExpressionMarker) expression).getSourceExpression();
    }
    return super.visit(expression);
  }

  @Override
  public BooleanSourceExpression visit(BooleanSourceExpression expression) {
    if (expression instanceof ISqlColumnMarker) {
      // Column markers in a boolean position are wrapped in a cast to boolean after being
      // resolved.
      return SourceExpressions.castToBool(getColumnExpression((ISqlColumnMarker) expression));
    } else if (expression instanceof ISqlDetachedExpressionMarker) {
      return visitCastToBoolSourceExpression(((ISqlDetachedExpressionMarker) expression).getSourceExpression());
    }
    return super.visit(expression);
  }

  @Override
  protected SourceExpression visitComposeSourceExpression(SourceExpression visitedOperand,
                                                          Function<Object, Object> function,
                                                          Class<?> resultClass) {
    // Operands wrapped with ColumnToMarkerVisitor.CantConvertMarker are unwrapped
    if (function instanceof ColumnToMarkerVisitor.CantConvertMarker) {
      // The tagging function is discarded and only the already visited operand is kept.
      return visitedOperand;
    } else {
      return super.visitComposeSourceExpression(visitedOperand, function, resultClass);
    }
  }

  private SourceExpression getColumnExpression(ISqlColumnMarker columnMarker) {
    // A marker whose source expression is itself is a plain column, which its SQL source resolves.
    // Otherwise the wrapping expression is visited, and that may reach further markers.
    if (columnMarker.getSourceExpression() == columnMarker) {
      // Leaf column marker
      return columnMarker.getSqlSource().getColumnExpression(columnMarker);
    } else {
      // Column marker wrapped in some expression
      return visit(columnMarker.getSourceExpression());
    }
  }
}
