package com._1c.dmf.source;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a NoSQL source whose columns are
 * not known yet; the optimizer turns it into a source with the columns used through it.
 */
public final class NoSqlSourcePrecursor extends AliasedSource {

    private final Source source;

    NoSqlSourcePrecursor(SourceIdentifier alias, Source source) {
        super(alias);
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
        NoSqlSourcePrecursor other = (NoSqlSourcePrecursor) obj;
        return getAlias().equals(other.getAlias()) && source.equals(other.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getAlias(), source);
    }
}
