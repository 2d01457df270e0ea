package com._1c.dmf.source;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: documents of a Xodus NoSQL store, with an
 * optional native filter and order.
 */
public final class XodusSource extends NoSqlStoreSource<XodusExpression> {

    XodusSource(SourceIdentifier alias,
            NoSqlStoreId noSqlStoreId,
            OrderedColumns<ColumnNameAndClass> columns,
            @Nullable XodusExpression filter,
            @Nullable NoSqlOrderOptions order) {
        super(alias, noSqlStoreId, columns, filter, order);
    }
}
