/*
 * Collapses a date-difference node into one SQL-backed marker when its start and end dates are
 * both already markers and come from one SQL source. The SQL dateDiff and the rebuilt source
 * dateDiff both take the part first, then the start, then the end, and that order must stay the
 * same in both forms. The superclass reads the supported database types from
 * DateDiffSqlExpression.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.common;

import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.CommonSource;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.DateDiffSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.expressions.DateDiffSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;

public final class DateDiffExpressionMarkEvaluator extends SqlBasedExpressionMarkEvaluator<DateDiffSourceExpression> {

  public DateDiffExpressionMarkEvaluator() {
    super(DateDiffSqlExpression.class);
  }

  @Override
  public SourceExpression tryToMark(MarkVisitor strategy, DateDiffSourceExpression expression) {
    if (expression.getStartDate() instanceof ISqlExpressionMarker
      && expression.getEndDate() instanceof ISqlExpressionMarker) {
      ISqlExpressionMarker startDate = (ISqlExpressionMarker) expression.getStartDate();
      ISqlExpressionMarker endDate = (ISqlExpressionMarker) expression.getEndDate();
      // A difference is always typed as an integer, whatever the operand types, and both dates
      // must share one SQL source.
      CommonSource commonSource = strategy.getCommonSource(startDate, endDate);
      if (commonSource.isCommonSource()) {
        // The shared SQL source from CommonSource becomes the marker's source, and the part is
        // passed through unchanged.
        return Markers.createMarker(
          SqlExpressions.dateDiff(expression.getPart() , startDate.getSqlExpression(), endDate.getSqlExpression()),
          ResultType.integer(),
          commonSource.getSqlSource(),
          -1,
          SourceExpressions.dateDiff(expression.getPart(), startDate.getSourceExpression(), endDate.getSourceExpression())
        );
      }
    }
    return expression;
  }

  @Override
  public Class<DateDiffSourceExpression> evaluableType() {
    return DateDiffSourceExpression.class;
  }
}
