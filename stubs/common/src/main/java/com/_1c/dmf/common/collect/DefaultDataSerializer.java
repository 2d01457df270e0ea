package com._1c.dmf.common.collect;

import java.io.IOException;

/**
 * Stand-in for the module com._1c.dmf.common, which can't be had: serializes any value with
 * {@link IDataOutput#writeObject(Object)}.
 */
public final class DefaultDataSerializer implements IDataSerializer<Object> {

    @Override
    public void serialize(IDataOutput dataOutput, Object value) throws IOException {
        dataOutput.writeObject(value);
    }

    @Override
    public Object deserialize(IDataInput dataInput) throws IOException {
        return dataInput.readObject();
    }
}
