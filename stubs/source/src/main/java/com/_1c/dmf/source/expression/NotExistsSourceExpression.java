package com._1c.dmf.source.expression;

import com._1c.dmf.source.Source;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: NOT EXISTS (sub-source).
 */
public final class NotExistsSourceExpression extends BooleanSourceExpression {

    private final Source subSource;

    NotExistsSourceExpression(Source subSource) {
        this.subSource = Preconditions.checkNotNull(subSource, "subSource must not be null");
    }

    public Source getSubSource() {
        return subSource;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        NotExistsSourceExpression other = (NotExistsSourceExpression) obj;
        return subSource.equals(other.subSource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), subSource);
    }
}
