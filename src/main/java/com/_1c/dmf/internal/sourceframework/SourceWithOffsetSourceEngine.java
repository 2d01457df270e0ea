/*
 * Wraps another engine and skips the first offset rows of its row set. The wrapped row set is
 * returned already advanced past those rows, or an empty row set is returned when there are too
 * few.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com.e1c.annotations.Nullable;

import java.util.Collections;

public final class SourceWithOffsetSourceEngine extends TransformingSourceEngineBase {

    private final int offset;

    public SourceWithOffsetSourceEngine(ISourceEngine baseSourceEngine, int offset) {
        super(baseSourceEngine);
        this.offset = offset;
    }

    @Override
    public IRowSet getRowSet(@Nullable IRow externalRow) {
        IRowSet rowSet = baseSourceEngine.getRowSet(externalRow);
        int iteration = 0;
        // Checking iteration before calling next() means no extra row is consumed once offset rows
        // have been skipped. For example, offset 3 over 2 rows: the third next() returns false and
        // iteration stays at 2, so the base set is closed and an empty set returned. An offset of
        // 0 returns the base set untouched, while a negative offset never matches iteration and
        // yields an empty set.
        while (iteration < offset && rowSet.next()) {
            iteration++;
        }
        if (iteration == offset) {
            return rowSet;
        }
        rowSet.close();
        return new JoinedRowSet.RowSetFromIterator(Collections.emptyListIterator());
    }
}
