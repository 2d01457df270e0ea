/*
 * Turns a date-add node into one SQL-backed marker when both its amount and its date operands are
 * already markers, so the whole addition can run in the database. It builds the SQL dateAdd from
 * the operands' SQL expressions and keeps a rebuilt source dateAdd alongside it. The superclass
 * reads the supported database types from DateAddSqlExpression.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.common;

import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.CommonSource;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.DateAddSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.expressions.DateAddSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;

public final class DateAddExpressionMarkEvaluator extends SqlBasedExpressionMarkEvaluator<DateAddSourceExpression> {

  public DateAddExpressionMarkEvaluator() {
    super(DateAddSqlExpression.class);
  }

  @Override
  public SourceExpression tryToMark(MarkVisitor strategy, DateAddSourceExpression expression) {
    if (expression.getNumber() instanceof ISqlExpressionMarker
      && expression.getDate() instanceof ISqlExpressionMarker) {
      ISqlExpressionMarker number = (ISqlExpressionMarker) expression.getNumber();
      ISqlExpressionMarker date = (ISqlExpressionMarker) expression.getDate();
      // The result type comes from the date operand, since adding to a date keeps its type; the
      // number only supplies the amount. Both must share one SQL source.
      CommonSource commonSource = strategy.getCommonSource(number, date);
      if (commonSource.isCommonSource()) {
        // The part is passed unchanged to both the SQL and the source forms. The marker's SQL
        // source is the shared one found above rather than either operand's own.
        return Markers.createMarker(
          SqlExpressions.dateAdd(expression.getPart(),number.getSqlExpression(), date.getSqlExpression()),
          date.getResultType(),
          commonSource.getSqlSource(),
          -1,
          SourceExpressions.dateAdd(expression.getPart(), number.getSourceExpression(), date.getSourceExpression())
        );
      }
    }
    return expression;
  }

  @Override
  public Class<DateAddSourceExpression> evaluableType() {
    return DateAddSourceExpression.class;
  }
}
