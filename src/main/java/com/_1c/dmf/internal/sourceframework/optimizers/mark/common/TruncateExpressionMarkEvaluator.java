/*
 * Collapses a truncate node into one SQL-backed marker when its value and its length operands are
 * both already markers and share one SQL source. The SQL truncate and the rebuilt source truncate
 * both take the value first and the length second. The superclass reads the supported database
 * types from TruncateSqlExpression.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.common;

import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.CommonSource;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.source.expression.TruncateSourceExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.expressions.TruncateSqlExpression;

public final class TruncateExpressionMarkEvaluator extends SqlBasedExpressionMarkEvaluator<TruncateSourceExpression> {

  public TruncateExpressionMarkEvaluator() {
    super(TruncateSqlExpression.class);
  }

  @Override
  public SourceExpression tryToMark(MarkVisitor strategy, TruncateSourceExpression expression) {
    if (expression.getOperand() instanceof ISqlExpressionMarker
      && expression.getLength() instanceof ISqlExpressionMarker) {
      ISqlExpressionMarker operand = (ISqlExpressionMarker) expression.getOperand();
      ISqlExpressionMarker length = (ISqlExpressionMarker) expression.getLength();
      // The result is always typed as big decimal, and the value and the length must share one SQL
      // source.
      CommonSource commonSource = strategy.getCommonSource(operand, length);
      if (commonSource.isCommonSource()) {
        // The marker's SQL source is the shared one from CommonSource, not either operand's own.
        return Markers.createMarker(
          SqlExpressions.truncate(operand.getSqlExpression(), length.getSqlExpression()),
          ResultType.bigDecimal(),
          commonSource.getSqlSource(),
          -1,
          SourceExpressions.truncate(operand.getSourceExpression(), length.getSourceExpression())
        );
      }
    }
    return expression;
  }

  @Override
  public Class<TruncateSourceExpression> evaluableType() {
    return TruncateSourceExpression.class;
  }
}
