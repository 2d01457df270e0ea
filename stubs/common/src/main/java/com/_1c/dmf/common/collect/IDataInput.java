package com._1c.dmf.common.collect;

import java.io.IOException;

/**
 * Stand-in for the module com._1c.dmf.common, which can't be had: the stream a serializer reads
 * from, in the order the values were written.
 */
public interface IDataInput {

    int readInt() throws IOException;

    Object readObject() throws IOException;
}
