/*
 * Marks an AT TIME ZONE source expression as SQL when both its date-time and time-zone operands
 * are already SQL markers over a common source. The expression is returned unchanged if either
 * operand is unmarked, the visitor finds no common source, or canMark refuses. Subclasses can
 * narrow marking through canMark. supportedDbTypes removes MS SQL Server from the database types
 * the base class reports.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.common;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.CommonSource;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.AtTimeZoneSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.expressions.AtTimeZoneSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;

import java8.util.stream.Stream;

public class AtTimeZoneExpressionMarkEvaluator extends SqlBasedExpressionMarkEvaluator<AtTimeZoneSourceExpression> {
    public AtTimeZoneExpressionMarkEvaluator() {
        // The base class receives AtTimeZoneSqlExpression.class, and the supportedDbTypes override
        // below starts from the base class's result.
        super(AtTimeZoneSqlExpression.class);
    }

    @Override
    public SourceExpression tryToMark(MarkVisitor visitor, AtTimeZoneSourceExpression expression) {
        // Both operands must already be SQL markers, because the SQL form is built from their SQL
        // expressions.
        if (!(expression.getDateTime() instanceof ISqlExpressionMarker)
                || !(expression.getTimeZone() instanceof ISqlExpressionMarker)) {
            return expression;
        }
        ISqlExpressionMarker dateTime = (ISqlExpressionMarker) expression.getDateTime();
        ISqlExpressionMarker timeZone = (ISqlExpressionMarker) expression.getTimeZone();
        // The visitor decides whether both operands share one source. Operands with different
        // sources leave the expression in source form.
        CommonSource commonSource = visitor.getCommonSource(dateTime, timeZone);
        if (!commonSource.isCommonSource() || !canMark(visitor, dateTime, timeZone)) {
            return expression;
        }
        // The marker takes the common source of both operands, with the column index given as -1,
        // and the result is always a local datetime whatever the input type. The marker keeps the
        // source form as a fallback.
        return Markers.createMarker(
                SqlExpressions.atTimeZone(dateTime.getSqlExpression(), timeZone.getSqlExpression()),
                ResultType.localDateTime(),
                commonSource.getSqlSource(),
                -1,
                SourceExpressions.atTimeZone(dateTime.getSourceExpression(), timeZone.getSourceExpression())
        );
    }

    @Override
    public Class<AtTimeZoneSourceExpression> evaluableType() {
        return AtTimeZoneSourceExpression.class;
    }

    @Override
    public Stream<DatabaseType> supportedDbTypes() {
        // The base class list is filtered, so MS_SQL_SERVER is never reported as supported by this
        // evaluator.
        return super.supportedDbTypes()
                .filter(dbType -> dbType != DatabaseType.MS_SQL_SERVER);
    }

    /**
     * Позволяет наследникам запретить пометку выражения {@link AtTimeZoneSourceExpression}.
     */
    protected boolean canMark(
            MarkVisitor visitor,
            ISqlExpressionMarker dateTime,
            ISqlExpressionMarker timeZone
    ) {
        // Called only after both operands have proved to be markers with a common source.
        return true;
    }
}
