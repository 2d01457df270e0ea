/*
 * Marks a right-trim node as SQL-backed when its operand is already a marker. It wraps the
 * operand's SQL expression in rightTrim and reuses the operand's SQL source. The superclass reads
 * the supported database types from RightTrimSqlExpression.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.common;

import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.RightTrimSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.expressions.RightTrimSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;

public final class RightTrimExpressionMarkEvaluator extends SqlBasedExpressionMarkEvaluator<RightTrimSourceExpression> {

  public RightTrimExpressionMarkEvaluator() {
    super(RightTrimSqlExpression.class);
  }

  @Override
  public SourceExpression tryToMark(MarkVisitor strategy, RightTrimSourceExpression expression) {
    if (expression.getOperand() instanceof ISqlExpressionMarker) {
      ISqlExpressionMarker operand = (ISqlExpressionMarker) expression.getOperand();
      // Unlike floor, the result type is copied from the operand rather than fixed. The rebuilt
      // source rightTrim wraps the operand's source expression, so the SQL and source forms stay
      // in step.
      return Markers.createMarker(
        SqlExpressions.rightTrim(operand.getSqlExpression()),
        operand.getResultType(),
        operand.getSqlSource(),
        -1,
        SourceExpressions.rightTrim(operand.getSourceExpression()));
    }
    return expression;
  }

  @Override
  public Class<RightTrimSourceExpression> evaluableType() {
    return RightTrimSourceExpression.class;
  }
}
