/*
 * Unwraps a source through any chain of row-numbering, filtering, limiting, ordering and offset
 * wrappers until a source of another kind is reached, and returns that source. It stops early at a
 * row-numbering wrapper when the requested column is the row-number column.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.FilteredSource;
import com._1c.dmf.source.LimitedSource;
import com._1c.dmf.source.OrderedSource;
import com._1c.dmf.source.RowNumeratorSource;
import com._1c.dmf.source.Source;
import com._1c.dmf.source.SourceIdentifier;
import com._1c.dmf.source.SourceWithOffset;
import com.e1c.annotations.Nullable;

public final class DeeperSourceHelper {

	private DeeperSourceHelper() {
		// private construct
	}

	public static Source getDeeperSource(Source source, @Nullable SourceIdentifier column) {
		while (source instanceof RowNumeratorSource || source instanceof FilteredSource
				|| source instanceof LimitedSource || source instanceof OrderedSource
				|| source instanceof SourceWithOffset) {
			if ((source instanceof RowNumeratorSource)) {
				// The row-number column is asked for at this wrapper level, so unwrapping stops
				// here instead of descending past it. A null column never triggers this stop.
				if (column != null && column.equals(SourceIdentifier.rowNumber())) {
					return source;
				}
				source = ((RowNumeratorSource) source).getSource();
			} else if ((source instanceof FilteredSource)) {
				source = ((FilteredSource) source).getSource();
			} else if ((source instanceof LimitedSource)) {
				source = ((LimitedSource) source).getSource();
			} else if ((source instanceof OrderedSource)) {
				source = ((OrderedSource) source).getSource();
			} else {
				source = ((SourceWithOffset) source).getSource();
			}
		}
		return source;
	}
}
