/*
 * Serializes rows as an int serializer id followed by the data that serializer writes. Id 0 is the
 * default serializer. A row implementing ICustomSerializableRow registers its own serializer the
 * first time its class is seen and takes the next id. Deserialization reads the id and looks up
 * the serializer, so it needs an instance with the same registrations, in the same order, as the
 * one that wrote.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.common.collect.DefaultDataSerializer;
import com._1c.dmf.common.collect.IDataInput;
import com._1c.dmf.common.collect.IDataOutput;
import com._1c.dmf.common.collect.IDataSerializer;
import com._1c.dmf.source.ICustomSerializableRow;
import com._1c.dmf.source.IRow;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class DataSerializer implements IDataSerializer<IRow> {

    /**
     * Keyed by exact runtime class, so subclasses of a registered class get their own lookup and
     * id.
     */
    private Map<Class<?>, Integer> idByClass = Maps.newHashMap();
    private List<IDataSerializer<? super IRow>> serializerById = Lists.newArrayList();

    DataSerializer() {
        idByClass.put(Object.class, 0);
        serializerById.add(new DefaultDataSerializer());
    }

    @Override
    public void serialize(IDataOutput dataOutput, IRow row) throws IOException {
        Class<?> clazz = row.getClass();
        Integer id = idByClass.get(clazz);
        // First time this class is seen. A custom row's serializer is kept and used for every
        // later row of the same class, so the first custom class gets id 1, the next 2.
        if (id == null) {
            if (row instanceof ICustomSerializableRow) {
                IDataSerializer<IRow> serializer = ((ICustomSerializableRow) row).getSerializer();
                id = serializerById.size();
                serializerById.add(serializer);
                idByClass.put(clazz, id);
                dataOutput.writeInt(id);
                serializer.serialize(dataOutput, row);
                return;
            } else {
                // A plain row class is cached at id 0, so later rows of it skip the instanceof
                // check.
                id = 0;
                idByClass.put(clazz, id);
            }
        }
        dataOutput.writeInt(id);
        serializerById.get(id).serialize(dataOutput, row);
    }

    @Override
    public IRow deserialize(IDataInput dataInput) throws IOException {
        // An id this instance never registered makes the list lookup throw
        // IndexOutOfBoundsException.
        return (IRow) serializerById.get(dataInput.readInt()).deserialize(dataInput);
    }
}
