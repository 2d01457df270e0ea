package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: operand LIKE pattern, with an
 * optional escape character.
 */
public final class LikeSourceExpression extends BooleanSourceExpression {

    private final SourceExpression operand;
    private final SourceExpression pattern;
    private final SourceExpression escapeCharacter;

    LikeSourceExpression(SourceExpression operand,
            SourceExpression pattern,
            @Nullable SourceExpression escapeCharacter) {
        this.operand = Preconditions.checkNotNull(operand, "operand must not be null");
        this.pattern = Preconditions.checkNotNull(pattern, "pattern must not be null");
        this.escapeCharacter = escapeCharacter;
    }

    public SourceExpression getOperand() {
        return operand;
    }

    public SourceExpression getPattern() {
        return pattern;
    }

    @Nullable
    public SourceExpression getEscapeCharacter() {
        return escapeCharacter;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        LikeSourceExpression other = (LikeSourceExpression) obj;
        return operand.equals(other.operand)
                && pattern.equals(other.pattern)
                && Objects.equals(escapeCharacter, other.escapeCharacter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), operand, pattern, escapeCharacter);
    }
}
