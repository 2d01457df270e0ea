/*
 * Marks a date-time part extraction as SQL-backed when its single operand is already a marker, so
 * the extraction runs in the database. With only one operand, no common-source check is needed,
 * and the operand's own SQL source is reused. The result type depends on which part is extracted.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.common;

import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.DateTimePartSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.expressions.DateTimePartSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;

import org.threeten.bp.temporal.ChronoField;

public final class DateTimePartExpressionMarkEvaluator extends SqlBasedExpressionMarkEvaluator<DateTimePartSourceExpression> {

  public DateTimePartExpressionMarkEvaluator() {
    super(DateTimePartSqlExpression.class);
  }

  @Override
  public SourceExpression tryToMark(MarkVisitor strategy, DateTimePartSourceExpression expression) {
    if (expression.getOperand() instanceof ISqlExpressionMarker) {
      // Any other part, for example ChronoField.YEAR, stays integer. Only INSTANT_SECONDS switches
      // the type to big decimal.
      ResultType resultType = ResultType.integer();

      if (expression.getPart() == ChronoField.INSTANT_SECONDS)
        resultType = ResultType.bigDecimal();

      ISqlExpressionMarker operand = (ISqlExpressionMarker) expression.getOperand();
      // The argument order differs between the two factories: the SQL factory takes the part
      // first, while the source factory takes the operand first.
      return Markers.createMarker(
        SqlExpressions.dateTimePart(expression.getPart(), operand.getSqlExpression()),
        resultType,
        operand.getSqlSource(),
        -1,
        SourceExpressions.dateTimePart(operand.getSourceExpression(), expression.getPart())
      );
    }
    return expression;
  }

  @Override
  public Class<DateTimePartSourceExpression> evaluableType() {
    return DateTimePartSourceExpression.class;
  }
}
