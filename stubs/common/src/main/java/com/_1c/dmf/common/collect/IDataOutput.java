package com._1c.dmf.common.collect;

import java.io.IOException;

/**
 * Stand-in for the module com._1c.dmf.common, which can't be had: the stream a serializer writes
 * to.
 */
public interface IDataOutput {

    void writeInt(int value) throws IOException;

    /**
     * Writes a value (null or {@link java.io.Serializable}) with Java serialization.
     */
    void writeObject(Object value) throws IOException;
}
