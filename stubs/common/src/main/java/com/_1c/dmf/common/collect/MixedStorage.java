package com._1c.dmf.common.collect;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Stand-in for the module com._1c.dmf.common, which can't be had: an append-only collection whose
 * elements get ids (0, 1, 2... in the order they are added). The first {@value #MAX_IN_MEMORY}
 * elements are kept as they are; later ones are kept serialized through the given serializer (in
 * memory: this stand-in has no files) and read back through it on each access. {@link #close()}
 * frees them.
 */
public final class MixedStorage<T> extends AbstractCollection<T> implements AutoCloseable {

    private static final int MAX_IN_MEMORY = 10_000;

    private final IDataSerializer<T> serializer;
    private final List<T> inMemory = Lists.newArrayList();
    private final List<byte[]> serialized = Lists.newArrayList();

    public MixedStorage(IDataSerializer<T> serializer) {
        Preconditions.checkNotNull(serializer, "serializer must not be null");
        this.serializer = serializer;
    }

    @Override
    public boolean add(T element) {
        addAndGetId(element);
        return true;
    }

    /**
     * Adds the element and returns its id for {@link #getById(long)}.
     */
    public long addAndGetId(T element) {
        long id = size();
        if (inMemory.size() < MAX_IN_MEMORY) {
            inMemory.add(element);
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream stream = new ObjectOutputStream(bytes)) {
                serializer.serialize(new Output(stream), element);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            serialized.add(bytes.toByteArray());
        }
        return id;
    }

    public T getById(long id) {
        Preconditions.checkElementIndex((int)id, size());
        if (id < inMemory.size())
            return inMemory.get((int)id);
        byte[] bytes = serialized.get((int)id - inMemory.size());
        try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return serializer.deserialize(new Input(stream));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int size() {
        return inMemory.size() + serialized.size();
    }

    /**
     * Iterates by id; elements added during the iteration are reached too.
     */
    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private long next = 0;

            @Override
            public boolean hasNext() {
                return next < size();
            }

            @Override
            public T next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                return getById(next++);
            }
        };
    }

    @Override
    public void close() {
        inMemory.clear();
        serialized.clear();
    }

    private static final class Output implements IDataOutput {
        private final ObjectOutputStream stream;

        Output(ObjectOutputStream stream) {
            this.stream = stream;
        }

        @Override
        public void writeInt(int value) throws IOException {
            stream.writeInt(value);
        }

        @Override
        public void writeObject(Object value) throws IOException {
            stream.writeObject(value);
        }
    }

    private static final class Input implements IDataInput {
        private final ObjectInputStream stream;

        Input(ObjectInputStream stream) {
            this.stream = stream;
        }

        @Override
        public int readInt() throws IOException {
            return stream.readInt();
        }

        @Override
        public Object readObject() throws IOException {
            try {
                return stream.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
    }
}
