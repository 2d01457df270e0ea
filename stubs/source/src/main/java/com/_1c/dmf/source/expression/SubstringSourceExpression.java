package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a part of a string.
 */
public final class SubstringSourceExpression extends SourceExpression {

    private final SourceExpression baseExpression;
    private final SourceExpression startPosition;
    private final SourceExpression length;

    SubstringSourceExpression(SourceExpression baseExpression,
            SourceExpression startPosition,
            SourceExpression length) {
        this.baseExpression = Preconditions.checkNotNull(baseExpression, "baseExpression must not be null");
        this.startPosition = Preconditions.checkNotNull(startPosition, "startPosition must not be null");
        this.length = Preconditions.checkNotNull(length, "length must not be null");
    }

    public SourceExpression getBaseExpression() {
        return baseExpression;
    }

    public SourceExpression getStartPosition() {
        return startPosition;
    }

    public SourceExpression getLength() {
        return length;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        SubstringSourceExpression other = (SubstringSourceExpression) obj;
        return baseExpression.equals(other.baseExpression)
                && startPosition.equals(other.startPosition)
                && length.equals(other.length);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), baseExpression, startPosition, length);
    }
}
