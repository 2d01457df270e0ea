package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: CASE operand WHEN value THEN
 * result ... ELSE else END; the first branch whose value equals the operand gives the value.
 */
public final class SearchedCaseSourceExpression extends SourceExpression {

    private final SourceExpression operand;
    private final ImmutableList<SearchWhen> whens;
    private final SourceExpression elseExpression;

    SearchedCaseSourceExpression(SourceExpression operand,
            List<? extends SearchWhen> whens,
            @Nullable SourceExpression elseExpression) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.whens = ImmutableList.copyOf(Preconditions.checkNotNull(whens, "whens must not be null"));
        this.elseExpression = elseExpression;
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public ImmutableList<SearchWhen> getWhens() {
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
        SearchedCaseSourceExpression other = (SearchedCaseSourceExpression) obj;
        return operand.equals(other.operand)
                && whens.equals(other.whens)
                && Objects.equals(elseExpression, other.elseExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, whens, elseExpression);
    }

    /**
     * A value to match and the result it gives.
     */
    public static final class SearchWhen {

        private final SourceExpression value;
        private final SourceExpression result;

        SearchWhen(SourceExpression value, SourceExpression result) {
            this.value = Preconditions.checkNotNull(value, "value must not be null");
            this.result = Preconditions.checkNotNull(result, "result must not be null");
        }

        public SourceExpression getValue() {
            return value;
        }

        public SourceExpression getResult() {
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SearchWhen)) {
                return false;
            }
            SearchWhen other = (SearchWhen) obj;
            return value.equals(other.value) && result.equals(other.result);
        }

        @Override
        public int hashCode() {
            return Objects.hash(value, result);
        }
    }
}
