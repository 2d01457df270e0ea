package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a string padded or cut to a
 * length; equal when of the same class over equal parts.
 */
abstract class PadSourceExpression extends SourceExpression {

    private final SourceExpression source;
    private final int length;
    private final char padChar;

    PadSourceExpression(SourceExpression source, int length, char padChar) {
        this.source = Preconditions.checkNotNull(source, "source must not be null");
        this.length = length;
        this.padChar = padChar;
    }

    public SourceExpression getSource() {
        return source;
    }

    public int getLength() {
        return length;
    }

    public char getPadChar() {
        return padChar;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        PadSourceExpression other = (PadSourceExpression) obj;
        return source.equals(other.source) && length == other.length && padChar == other.padChar;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), source, length, padChar);
    }
}
