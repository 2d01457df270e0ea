package com._1c.dmf.common.collect;

import java.io.IOException;

/**
 * Stand-in for the module com._1c.dmf.common, which can't be had: writes values of one kind to a
 * data stream and reads them back. A serializer may keep state between calls, so values are read
 * back through the same instance that wrote them.
 */
public interface IDataSerializer<T> {

    void serialize(IDataOutput dataOutput, T value) throws IOException;

    T deserialize(IDataInput dataInput) throws IOException;
}
