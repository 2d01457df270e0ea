/*
 * Marks a cast source expression as an SQL CAST over its already-marked operand. The target SQL
 * type comes from the constant creator that the visitor supplies for that operand. A cast to
 * BIG_DECIMAL is marked only for an operand whose type is purely INTEGER or LONG, as a numeric
 * type with scale zero. Every other target class uses the creator's type for that class. When no
 * SQL type is found, the expression is returned unchanged.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.common;

import com._1c.dmf.internal.sourceframework.ISqlConstantCreator;
import com._1c.dmf.internal.sourceframework.SqlConstantType;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.CastSourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.expressions.CastSqlExpression;
import com._1c.dmf.sql.expressions.SqlExpressions;

public final class CastExpressionMarkEvaluator extends SqlBasedExpressionMarkEvaluator<CastSourceExpression> {
    /**
     * Precision of the numeric type used when an operand that is only INTEGER is cast to
     * BIG_DECIMAL; the scale is 0.
     */
    private static final int INTEGER_PRECISION = 11;
    /**
     * Precision of the numeric type used when an operand that is only LONG is cast to BIG_DECIMAL;
     * the scale is 0.
     */
    private static final int LONG_PRECISION = 20;

    public CastExpressionMarkEvaluator() {
        super(CastSqlExpression.class);
    }

    @Override
    public SourceExpression tryToMark(MarkVisitor visitor, CastSourceExpression expression) {
        if (!(expression.getOperand() instanceof ISqlExpressionMarker)) {
            return expression;
        }
        ISqlExpressionMarker operand = (ISqlExpressionMarker) expression.getOperand();
        ISqlConstantCreator constantCreator = visitor.getConstantCreator(operand);
        // The cast's target class is mapped to a result class. That class picks the SQL type and
        // also becomes the marker's result type.
        ResultType.ResultClass resultClass = ResultType.resultClassFromType(expression.getClassToCast());
        SqlConstantType type;
        if (ResultType.ResultClass.BIG_DECIMAL.equals(resultClass)) {
            // Целые операнды приводятся к числовому типу без дробной части,
            // для прочих операндов приведение к BIG_DECIMAL не выполняется
            if (operand.getResultType().isOnly(ResultType.ResultClass.INTEGER)) {
                // Example: an operand typed only INTEGER, cast to a class that maps to
                // BIG_DECIMAL, gets getNumericType(11, 0). An operand of mixed type fails both
                // isOnly checks and stays unmarked.
                type = constantCreator.getNumericType(INTEGER_PRECISION, 0);
            } else if (operand.getResultType().isOnly(ResultType.ResultClass.LONG)) {
                type = constantCreator.getNumericType(LONG_PRECISION, 0);
            } else {
                type = null;
            }
        } else {
            // The creator may return null for other target classes, which also leaves the cast
            // unmarked.
            type = constantCreator.getType(resultClass);
        }

        if (type != null) {
            // The marker keeps the operand's SQL source and column index -1, plus a source-form
            // cast of the operand's source expression as fallback.
            return Markers.createMarker(
                    SqlExpressions.cast(operand.getSqlExpression(), type.getSqlType()),
                    ResultType.of(resultClass),
                    operand.getSqlSource(),
                    -1,
                    SourceExpressions.cast(operand.getSourceExpression(), expression.getClassToCast())
            );
        }
        return expression;
    }

    @Override
    public Class<CastSourceExpression> evaluableType() {
        return CastSourceExpression.class;
    }
}
