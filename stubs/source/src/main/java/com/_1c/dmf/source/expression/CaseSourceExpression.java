package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: CASE WHEN condition THEN result
 * ... ELSE else END; the first branch whose condition holds gives the value.
 */
public final class CaseSourceExpression extends SourceExpression {

    private final ImmutableList<When> whens;
    private final SourceExpression elseExpression;

    CaseSourceExpression(List<? extends When> whens, @Nullable SourceExpression elseExpression) {
        this.whens = ImmutableList.copyOf(Preconditions.checkNotNull(whens, "whens must not be null"));
        this.elseExpression = elseExpression;
    }

    public ImmutableList<When> getWhens() {
        return whens;
    }

    @Nullable
    public SourceExpression getElseExpression() {
        return elseExpression;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        CaseSourceExpression other = (CaseSourceExpression) obj;
        return whens.equals(other.whens) && Objects.equals(elseExpression, other.elseExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), whens, elseExpression);
    }

    /**
     * A condition and the result it gives.
     */
    public static final class When {

        private final BooleanSourceExpression condition;
        private final SourceExpression result;

        When(BooleanSourceExpression condition, SourceExpression result) {
            this.condition = Preconditions.checkNotNull(condition, "condition must not be null");
            this.result = Preconditions.checkNotNull(result, "result must not be null");
        }

        public BooleanSourceExpression getCondition() {
            return condition;
        }

        public SourceExpression getResult() {
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof When)) {
                return false;
            }
            When other = (When) obj;
            return condition.equals(other.condition) && result.equals(other.result);
        }

        @Override
        public int hashCode() {
            return Objects.hash(condition, result);
        }
    }
}
