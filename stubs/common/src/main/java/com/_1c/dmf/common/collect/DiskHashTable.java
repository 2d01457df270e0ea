package com._1c.dmf.common.collect;

import com.google.common.base.Preconditions;
import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Multimaps;

import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the module com._1c.dmf.common, which can't be had: a multimap for many values.
 * Keys (null allowed) stay in memory and are matched by {@code equals}/{@code hashCode}; values go
 * into a {@link MixedStorage} through the given serializer and are read back from it. Values of a
 * key come back in the order they were put. Put values with {@code put}/{@code putAll(Multimap)}.
 * {@link #close()} frees them.
 */
public final class DiskHashTable<K, V> extends ForwardingMultimap<K, V> implements AutoCloseable {

    private final MixedStorage<V> values;
    private final ListMultimap<K, Long> idsByKey;
    private final Multimap<K, V> view;

    private DiskHashTable(IDataSerializer<V> serializer, int expectedSize) {
        values = new MixedStorage<>(serializer);
        idsByKey = MultimapBuilder.hashKeys(expectedSize).arrayListValues().build();
        view = Multimaps.transformValues(idsByKey, values::getById);
    }

    /**
     * @param expectedSize how many pairs are expected (a capacity hint)
     */
    public static <K, V> DiskHashTable<K, V> create(IDataSerializer<V> serializer, int expectedSize) {
        Preconditions.checkNotNull(serializer, "serializer must not be null");
        return new DiskHashTable<>(serializer, Math.max(expectedSize, 0));
    }

    @Override
    protected Multimap<K, V> delegate() {
        return view;
    }

    @Override
    public boolean put(K key, V value) {
        return idsByKey.put(key, values.addAndGetId(value));
    }

    @Override
    public boolean putAll(Multimap<? extends K, ? extends V> multimap) {
        for (Map.Entry<? extends K, ? extends V> entry : multimap.entries())
            put(entry.getKey(), entry.getValue());
        return !multimap.isEmpty();
    }

    /**
     * Each distinct key once.
     */
    public Iterator<K> keysIterator() {
        return idsByKey.keySet().iterator();
    }

    @Override
    public void close() {
        idsByKey.clear();
        values.close();
    }
}
