package com._1c.dmf.source;

import com.e1c.annotations.Nullable;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: documents of a Nitrite NoSQL store, with an
 * optional native filter and order.
 */
public final class NitriteSource extends NoSqlStoreSource<NitriteExpression> {

    NitriteSource(SourceIdentifier alias,
            NoSqlStoreId noSqlStoreId,
            OrderedColumns<ColumnNameAndClass> columns,
            @Nullable NitriteExpression filter,
            @Nullable NoSqlOrderOptions order) {
        super(alias, noSqlStoreId, columns, filter, order);
    }
}
