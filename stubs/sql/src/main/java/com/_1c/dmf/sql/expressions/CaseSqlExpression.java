package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.sql, which can't be had: CASE WHEN condition THEN result ...
 * ELSE result END, or with an operand, CASE operand WHEN value THEN result ... END.
 */
public final class CaseSqlExpression extends SqlExpression {

    @Nullable
    private final SqlExpression operand;
    private final ImmutableList<When> whens;
    @Nullable
    private final SqlExpression elseResultExpression;

    CaseSqlExpression(@Nullable SqlExpression operand, Iterable<When> whens, @Nullable SqlExpression elseResult) {
        this.operand = operand;
        this.whens = ImmutableList.copyOf(whens);
        this.elseResultExpression = elseResult;
        Preconditions.checkArgument(!this.whens.isEmpty(), "CASE needs at least one WHEN");
    }

    /**
     * @return the compared operand, or null when each WHEN has a condition
     */
    @Nullable
    public SqlExpression getOperand() {
        return operand;
    }

    public ImmutableList<When> getWhens() {
        return whens;
    }

    @Nullable
    public SqlExpression getElseResultExpression() {
        return elseResultExpression;
    }

    @Override
    protected Object[] parts() {
        return new Object[] { operand, whens, elseResultExpression };
    }

    /**
     * WHEN condition (or compared value) THEN result.
     */
    public static final class When {

        private final SqlExpression booleanExpression;
        private final SqlExpression resultExpression;

        When(SqlExpression booleanExpression, SqlExpression resultExpression) {
            this.booleanExpression = Preconditions.checkNotNull(booleanExpression, "condition must not be null");
            this.resultExpression = Preconditions.checkNotNull(resultExpression, "result must not be null");
        }

        /**
         * @return the condition, or the value compared with the operand of the CASE
         */
        public SqlExpression getBooleanExpression() {
            return booleanExpression;
        }

        public SqlExpression getResultExpression() {
            return resultExpression;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof When && booleanExpression.equals(((When) o).booleanExpression)
                    && resultExpression.equals(((When) o).resultExpression);
        }

        @Override
        public int hashCode() {
            return Objects.hash(booleanExpression, resultExpression);
        }

        @Override
        public String toString() {
            return "When[" + booleanExpression + ", " + resultExpression + "]";
        }
    }

    /**
     * ELSE result.
     */
    public static final class Else {

        private final SqlExpression resultExpression;

        Else(SqlExpression resultExpression) {
            this.resultExpression = Preconditions.checkNotNull(resultExpression, "result must not be null");
        }

        public SqlExpression getResultExpression() {
            return resultExpression;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Else && resultExpression.equals(((Else) o).resultExpression);
        }

        @Override
        public int hashCode() {
            return resultExpression.hashCode();
        }
    }
}
