package com._1c.dmf.source.expression;

import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceExpression;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: the single value of a one-column
 * sub-source.
 */
public final class ScalarSourceExpression extends SourceExpression {

    private final Source source;

    ScalarSourceExpression(Source source) {
        this.source = Preconditions.checkNotNull(source, "source must not be null");
    }

    public Source getSource() {
        return source;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        ScalarSourceExpression other = (ScalarSourceExpression) obj;
        return source.equals(other.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), source);
    }
}
