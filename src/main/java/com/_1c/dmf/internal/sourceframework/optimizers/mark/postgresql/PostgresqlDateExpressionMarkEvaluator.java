/*
 * For PostgreSQL, turns a date expression with an SQL-marked operand into a marker whose SQL
 * truncates the operand to the start of its day. A non-marker operand returns the expression
 * unchanged.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.postgresql;

import static com._1c.dmf.sql.expressions.SqlExpressions.dateTrunc;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.optimizers.IExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.DateSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;

import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

import org.threeten.bp.temporal.ChronoField;

public final class PostgresqlDateExpressionMarkEvaluator implements IExpressionMarkEvaluator<DateSourceExpression> {

    @Override
    public SourceExpression tryToMark(MarkVisitor visitor, DateSourceExpression expression) {
        if (expression.getOperand() instanceof ISqlExpressionMarker) {
            ISqlExpressionMarker operand = (ISqlExpressionMarker) expression.getOperand();
            // Truncating at DAY_OF_MONTH keeps the date and zeroes the time; for example,
            // 2023-03-15 14:30 becomes 2023-03-15 00:00. The result type is the operand's, the
            // column number is -1, and the source expression is rebuilt as date over the operand's
            // source expression.
            return Markers.createMarker(dateTrunc(ChronoField.DAY_OF_MONTH, operand.getSqlExpression()),
                    operand.getResultType(), operand.getSqlSource(), -1,
                    SourceExpressions.date(operand.getSourceExpression()));
        }
        return expression;
    }

    @Override
    public Stream<DatabaseType> supportedDbTypes() {
        return RefStreams.of(DatabaseType.POSTGRESQL);
    }

    @Override
    public Class<DateSourceExpression> evaluableType() {
        return DateSourceExpression.class;
    }
}
