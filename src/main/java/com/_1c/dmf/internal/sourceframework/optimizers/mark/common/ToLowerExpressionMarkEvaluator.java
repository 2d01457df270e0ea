/*
 * Marks a to-lower node as SQL-backed when its operand is already a marker, so lower-casing runs
 * in the database on the operand's SQL expression and within its SQL source. The superclass reads
 * the supported database types from ToLowerSqlExpression.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.common;

import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.source.expression.ToLowerSourceExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.expressions.ToLowerSqlExpression;

public final class ToLowerExpressionMarkEvaluator extends SqlBasedExpressionMarkEvaluator<ToLowerSourceExpression> {

  public ToLowerExpressionMarkEvaluator() {
    super(ToLowerSqlExpression.class);
  }

  @Override
  public SourceExpression tryToMark(MarkVisitor strategy, ToLowerSourceExpression expression) {
    if (expression.getOperand() instanceof ISqlExpressionMarker) {
      ISqlExpressionMarker operand = (ISqlExpressionMarker) expression.getOperand();
      // The result type is copied from the operand rather than fixed, and the rebuilt source
      // toLower wraps the operand's source expression.
      return Markers.createMarker(
        SqlExpressions.toLower(operand.getSqlExpression()),
        operand.getResultType(),
        operand.getSqlSource(),
        -1,
        SourceExpressions.toLower(operand.getSourceExpression()));
    }
    return expression;
  }

  @Override
  public Class<ToLowerSourceExpression> evaluableType() {
    return ToLowerSourceExpression.class;
  }
}
