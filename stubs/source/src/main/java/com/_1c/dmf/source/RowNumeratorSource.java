package com._1c.dmf.source;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a source whose rows are numbered
 * from a start number, in groups given by the window expressions; the number is the column
 * SourceIdentifier.rowNumber() of this source.
 */
public final class RowNumeratorSource extends AliasedSource {

    private final Source source;
    private final ImmutableList<SourceExpression> window;
    private final SourceExpression startNumber;

    RowNumeratorSource(SourceIdentifier alias,
            Source source,
            List<? extends SourceExpression> window,
            SourceExpression startNumber) {
        super(alias);
        this.source = Preconditions.checkNotNull(source, "source must not be null");
        this.window = ImmutableList.copyOf(Preconditions.checkNotNull(window, "window must not be null"));
        this.startNumber = Preconditions.checkNotNull(startNumber, "startNumber must not be null");
    }

    public Source getSource() {
        return source;
    }

    public ImmutableList<SourceExpression> getWindow() {
        return window;
    }

    public SourceExpression getStartNumber() {
        return startNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        RowNumeratorSource other = (RowNumeratorSource) obj;
        return getAlias().equals(other.getAlias())
                && source.equals(other.source)
                && window.equals(other.window)
                && startNumber.equals(other.startNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), getAlias(), source, window, startNumber);
    }
}
