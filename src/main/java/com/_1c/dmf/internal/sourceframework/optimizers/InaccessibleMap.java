package com._1c.dmf.internal.sourceframework.optimizers;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Пустое отображение, которое помнит, был ли доступ к нему осуществлен.
 *
 * @param <K> тип ключа
 * @param <V> тип значения
 */
final class InaccessibleMap<K, V> implements Map<K, V>
{
    /**
     * Returned by every get, whatever the key, even though the map reports itself empty.
     */
    private final V defaultValue;
    private boolean accessed;

    /**
     * Конструктор.
     *
     * @param defaultValue значение по умолчанию
     */
    InaccessibleMap(V defaultValue)
    {
        Preconditions.checkNotNull(defaultValue, "defaultValue must not be null");
        this.defaultValue = defaultValue;
        this.accessed = false;
    }

    @Override
    public int size()
    {
        // Every read, including size and isEmpty, sets accessed; only isAccessed and reset leave
        // it alone.
        accessed = true;
        return 0;
    }

    @Override
    public boolean isEmpty()
    {
        accessed = true;
        return true;
    }

    @Override
    public boolean containsKey(Object key)
    {
        accessed = true;
        return false;
    }

    @Override
    public boolean containsValue(Object value)
    {
        accessed = true;
        return false;
    }

    @Override
    public V get(Object key)
    {
        accessed = true;
        return defaultValue;
    }

    @Override
    public V put(K key, V value)
    {
        // Mutations throw instead of marking access, so the map always stays empty.
        throw new UnsupportedOperationException();
    }

    @Override
    public V remove(Object key)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<K> keySet()
    {
        accessed = true;
        return Collections.emptySet();
    }

    @Override
    public Collection<V> values()
    {
        accessed = true;
        return Collections.emptySet();
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
        accessed = true;
        return Collections.emptySet();
    }

    /**
     * Получение информации о том, было ли обращение к данным в отображении.
     *
     * @return {@code true}, если к данным в отображении было обращение, {@code false} - иначе.
     */
    public boolean isAccessed()
    {
        return accessed;
    }

    /**
     * Сброс флага обращения к данным в отображении.
     */
    public void reset()
    {
        this.accessed = false;
    }
}
