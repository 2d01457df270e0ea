/*
 * Rewrites a DBENG8 date-time conversion expression as an SQL marker when its operand is already
 * an SQL marker. The operand's SQL text, source and source expression are reused as they are, and
 * only the reported result type changes, chosen by the conversion kind. If the operand is not a
 * marker, the expression is returned unchanged.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.dbeng;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.optimizers.IExpressionMarkEvaluator;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlColumnMarker;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.Markers;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.source.ResultType;
import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.DbEngDateTimeConvertSourceExpression;

import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

/**
 * Маркер для {@link DbEngDateTimeConvertSourceExpression}.
 */
public final class DbEngDateTimeConvertExpressionMarkEvaluator
        implements IExpressionMarkEvaluator<DbEngDateTimeConvertSourceExpression> {

    @Override
    public SourceExpression tryToMark(MarkVisitor visitor, DbEngDateTimeConvertSourceExpression expression) {
        SourceExpression operand = expression.getOperand();
        if (operand instanceof ISqlExpressionMarker) {
            ISqlExpressionMarker operandMarker = (ISqlExpressionMarker) operand;
            // The SQL expression is passed through without change, so the conversion shows only in
            // the result type. The column number is kept when the operand is a column marker;
            // otherwise -1 is passed. The marker's source expression is the operand's, not the
            // conversion's.
            return Markers.createMarker(operandMarker.getSqlExpression(), getResultType(expression.getConversionType()),
                    operandMarker.getSqlSource(),
                    operand instanceof ISqlColumnMarker ? ((ISqlColumnMarker) operand).getColumnNumber() : -1,
                    operandMarker.getSourceExpression());
        }
        return expression;
    }

    @Override
    public Stream<DatabaseType> supportedDbTypes() {
        return RefStreams.of(DatabaseType.DBENG8);
    }

    @Override
    public Class<DbEngDateTimeConvertSourceExpression> evaluableType() {
        return DbEngDateTimeConvertSourceExpression.class;
    }

    /**
     * Maps each conversion kind to the result type the marker reports: DATE_TIME_AS_DECIMAL gives
     * bigDecimal, DECIMAL_AS_DATE_TIME gives localDateTime and DECIMAL_AS_TIME gives localTime.
     * Any other constant throws IllegalStateException, and a null kind fails in the switch with
     * NullPointerException.
     */
    private ResultType getResultType(DbEngDateTimeConvertSourceExpression.ConversionType conversionType) {
        switch (conversionType) {
            case DATE_TIME_AS_DECIMAL:
                return ResultType.bigDecimal();
            case DECIMAL_AS_DATE_TIME:
                return ResultType.localDateTime();
            case DECIMAL_AS_TIME:
                return ResultType.localTime();
            default:
                throw new IllegalStateException();
        }
    }
}
