package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.threeten.bp.temporal.ChronoField;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: an operator or function applied to
 * operand expressions, with at most one fixed attribute (a date part, the DISTINCT flag of an
 * aggregate, a function name or a format). The named subclasses are the kinds that callers tell apart.
 */
public class OperationSqlExpression extends SqlExpression {

    /**
     * The operations, with their number of operands and the class of their attribute.
     */
    public enum Operation {
        AND(2, -1), OR(2, -1), NOT(1, 1), EQ(2, 2), GT(2, 2), GTE(2, 2), LT(2, 2), LTE(2, 2), IS_NULL(1, 1),
        NOT_NULL(1, 1), PLUS(2, 2), SUBTRACT(2, 2), MULTIPLY(2, 2), DIVIDE(2, 2), MODULO(2, 2), CONCAT(1, -1),
        /** string, start (from 1), length */
        SUBSTRING(3, 3),
        /** value, decimal places */
        ROUND(2, 2),
        /** value, decimal places */
        TRUNCATE(2, 2), FLOOR(1, 1), NVL(2, -1),
        /** value; attribute: format text */
        TO_CHAR(1, 1, String.class),
        /** date; attribute: the part truncated to */
        DATE_TRUNC(1, 1, ChronoField.class),
        /** number, date; attribute: the part added (its base unit) */
        DATE_ADD(2, 2, ChronoField.class),
        /** start, end; attribute: the part counted (its base unit) */
        DATE_DIFF(2, 2, ChronoField.class),
        /** date; attribute: the part taken */
        DATE_TIME_PART(1, 1, ChronoField.class),
        /** date and time, time zone name */
        AT_TIME_ZONE(2, 2), RIGHT_TRIM(1, 1), TO_LOWER(1, 1), CREATE_UUID(0, 0), COUNT_ROWS(0, 0),
        /** attribute: DISTINCT */
        COUNT(1, 1, Boolean.class),
        /** attribute: DISTINCT */
        SUM(1, 1, Boolean.class),
        /** attribute: DISTINCT */
        AVG(1, 1, Boolean.class), MIN(1, 1), MAX(1, 1),
        /** attribute: function name */
        FUNCTION(0, -1, String.class),
        /** operand, pattern[, escape character] */
        LIKE(2, 3),
        /** operand, values... */
        IN(1, -1);

        private final int minOperands;
        private final int maxOperands;
        @Nullable
        private final Class<?> attributeClass;

        Operation(int minOperands, int maxOperands) {
            this(minOperands, maxOperands, null);
        }

        Operation(int minOperands, int maxOperands, @Nullable Class<?> attributeClass) {
            this.minOperands = minOperands;
            this.maxOperands = maxOperands;
            this.attributeClass = attributeClass;
        }
    }

    private final Operation operation;
    @Nullable
    private final Object attribute;
    private final ImmutableList<SqlExpression> operands;

    OperationSqlExpression(Operation operation, @Nullable Object attribute, List<? extends SqlExpression> operands) {
        this.operation = Preconditions.checkNotNull(operation, "operation must not be null");
        this.operands = ImmutableList.copyOf(operands);
        this.attribute = attribute;
        Preconditions.checkArgument(this.operands.size() >= operation.minOperands
                && (operation.maxOperands < 0 || this.operands.size() <= operation.maxOperands),
                "%s can't take %s operands", operation, this.operands.size());
        Preconditions.checkArgument(operation.attributeClass == null ? attribute == null
                : operation.attributeClass.isInstance(attribute), "%s can't take attribute %s", operation, attribute);
    }

    public Operation getOperation() {
        return operation;
    }

    @Nullable
    public Object getAttribute() {
        return attribute;
    }

    public ImmutableList<SqlExpression> getOperands() {
        return operands;
    }

    /**
     * @return the same operation over other operands
     */
    public OperationSqlExpression withOperands(List<? extends SqlExpression> newOperands) {
        return create(operation, attribute, newOperands);
    }

    static OperationSqlExpression create(Operation operation, @Nullable Object attribute,
            List<? extends SqlExpression> operands) {
        switch (operation) {
            case EQ:
                return new EqSqlExpression(operands);
            case IN:
                return new InSqlExpression(operands);
            case LIKE:
                return new LikeSqlExpression(operands);
            case AT_TIME_ZONE:
                return new AtTimeZoneSqlExpression(operands);
            case CREATE_UUID:
                return new CreateUUIDSqlExpression();
            case DATE_ADD:
                return new DateAddSqlExpression((ChronoField) attribute, operands);
            case DATE_DIFF:
                return new DateDiffSqlExpression((ChronoField) attribute, operands);
            case DATE_TIME_PART:
                return new DateTimePartSqlExpression((ChronoField) attribute, operands);
            case FLOOR:
                return new FloorSqlExpression(operands);
            case RIGHT_TRIM:
                return new RightTrimSqlExpression(operands);
            case TO_LOWER:
                return new ToLowerSqlExpression(operands);
            case TRUNCATE:
                return new TruncateSqlExpression(operands);
            default:
                return new OperationSqlExpression(operation, attribute, operands);
        }
    }

    @Override
    protected Object[] parts() {
        return new Object[] { operation, attribute, operands };
    }
}
