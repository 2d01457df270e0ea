/*
 * Marks AT TIME ZONE expressions for MS SQL Server by adding a version gate to the shared
 * evaluator's check. Marking is allowed only when the server holding the date-time operand reports
 * MSSQL2016 or later.
 */
package com._1c.dmf.internal.sourceframework.optimizers.mark.mssql;

import com._1c.dmf.common.DatabaseType;
import com._1c.dmf.internal.sourceframework.optimizers.ISqlExpressionMarker;
import com._1c.dmf.internal.sourceframework.optimizers.mark.MarkVisitor;
import com._1c.dmf.internal.sourceframework.optimizers.mark.common.AtTimeZoneExpressionMarkEvaluator;
import com._1c.dmf.sqlframework.MsSqlVersion;

import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

public final class MsSqlAtTimeZoneExpressionMarkEvaluator extends AtTimeZoneExpressionMarkEvaluator {

    @Override
    protected boolean canMark(MarkVisitor visitor, ISqlExpressionMarker dateTime, ISqlExpressionMarker timeZone) {
        // поддержка функции AT TIME ZONE появляется только в MS SQL 2016
        MsSqlVersion dbmsVersion = (MsSqlVersion) visitor.getDbmsVersion(dateTime);
        // True when the version the visitor reports for the date-time operand orders at or after
        // MSSQL2016, and false for earlier ones. The cast requires the visitor to return an
        // MsSqlVersion here; any other type throws ClassCastException.
        return MsSqlVersion.MSSQL2016.compareTo(dbmsVersion) <= 0;
    }

    @Override
    public Stream<DatabaseType> supportedDbTypes() {
        return RefStreams.of(DatabaseType.MS_SQL_SERVER);
    }
}
