/*
 * Turns a date expression into MS SQL that drops the time of day, provided its operand is already
 * an SQL marker. The whole days from the zero date to the operand are counted and then added back
 * to the zero date. A non-marker operand leaves the expression unchanged.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.mssql;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.optimizers.IExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.DateSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;

import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

import org.threeten.bp.temporal.ChronoField;

public final class MsSqlDateExpressionMarkEvaluator implements IExpressionMarkEvaluator<DateSourceExpression> {
    @Override
    public SourceExpression tryToMark(MarkVisitor visitor, DateSourceExpression expression) {
        if (expression.getOperand() instanceof ISqlExpressionMarker) {
            ISqlExpressionMarker operand = (ISqlExpressionMarker) expression.getOperand();
            // Builds the equivalent of DATEADD(day, DATEDIFF(day, 0, x), 0). The whole days
            // between the zero date and the operand are added back to the zero date, so the
            // fractional day is lost; for example, 2023-03-15 14:30 becomes 2023-03-15 00:00.
            SqlExpression sqlExpression = SqlExpressions.dateAdd(ChronoField.DAY_OF_MONTH, SqlExpressions
                    .dateDiff(ChronoField.DAY_OF_MONTH, SqlExpressions.constant(0), operand.getSqlExpression()),
                    SqlExpressions.constant(0));
            // The result type is taken from the operand, the column number is -1, and the source
            // expression is rebuilt as date over the operand's own source expression.
            return Markers.createMarker(sqlExpression, operand.getResultType(),
                    operand.getSqlSource(), -1, SourceExpressions.date(operand.getSourceExpression()));
        }
        return expression;
    }

    @Override
    public Stream<DatabaseType> supportedDbTypes() {
        return RefStreams.of(DatabaseType.MS_SQL_SERVER);
    }

    @Override
    public Class<DateSourceExpression> evaluableType() {
        return DateSourceExpression.class;
    }
}
