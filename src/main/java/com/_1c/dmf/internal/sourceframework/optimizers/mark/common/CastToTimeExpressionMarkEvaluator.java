/*
 * Marks a cast-to-time source expression as an SQL CAST to the LOCAL_TIME type that the visitor's
 * constant creator provides for the operand. The operand must already be an SQL marker and the
 * creator must return a type; otherwise the expression is returned unchanged. Marking is offered
 * only for MS SQL Server, PostgreSQL and H2.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.common;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.ISqlConstantCreator;
import com._1c.dmf.internal.sourceframework.SqlConstantType;
import com._1c.dmf.internal.sourceframework.optimizers.IExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.CastToTimeSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.expressions.SqlExpressions;

import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

/**
 * ExpressionMarker for {@link CastToTimeSourceExpression}.
 */
public final class CastToTimeExpressionMarkEvaluator
        implements IExpressionMarkEvaluator<CastToTimeSourceExpression> {

    @Override
    public SourceExpression tryToMark(MarkVisitor visitor, CastToTimeSourceExpression expression) {
        // An operand that is not yet SQL cannot be cast in SQL, so the source expression stays as
        // it is.
        if (!(expression.getOperand() instanceof ISqlExpressionMarker)) {
            return expression;
        }
        ISqlExpressionMarker operand = (ISqlExpressionMarker) expression.getOperand();
        // The constant creator is looked up by the visitor for this particular operand. A null
        // LOCAL_TIME type from it leaves the cast unmarked.
        ISqlConstantCreator constantCreator = visitor.getConstantCreator(operand);
        SqlConstantType type = constantCreator.getType(ResultType.ResultClass.LOCAL_TIME);
        if (type != null) {
            // The marker reuses the operand's SQL source with column index -1 and result type
            // local time. A source-form castToTime of the operand is kept as fallback.
            return Markers.createMarker(
                    SqlExpressions.cast(operand.getSqlExpression(), type.getSqlType()),
                    ResultType.localTime(),
                    operand.getSqlSource(),
                    -1,
                    SourceExpressions.castToTime(operand.getSourceExpression())
            );
        }
        return expression;
    }

    @Override
    public Stream<DatabaseType> supportedDbTypes() {
        // The list is fixed rather than derived, so exactly these three database types are
        // reported.
        return RefStreams.of(DatabaseType.MS_SQL_SERVER, DatabaseType.POSTGRESQL, DatabaseType.H2);
    }

    @Override
    public Class<CastToTimeSourceExpression> evaluableType() {
        return CastToTimeSourceExpression.class;
    }
}
