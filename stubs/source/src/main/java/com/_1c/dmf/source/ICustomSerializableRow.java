package com._1c.dmf.source;

import com._1c.dmf.common.collect.IDataSerializer;

/**
 * Stand-in for the module com._1c.dmf.source, which can't be had: a row that brings its own
 * serializer.
 */
public interface ICustomSerializableRow {

    IDataSerializer<IRow> getSerializer();
}
