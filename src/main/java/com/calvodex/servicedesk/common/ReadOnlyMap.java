/*
 * Wraps an unmodifiable copy of the source and forwards reads to it. Writes fall through to
 * AbstractMap, whose put throws UnsupportedOperationException, and the returned entry set is
 * unmodifiable, so neither path can change the contents.
 */
package com.calvodex.servicedesk.common;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that cannot be changed once made: a copy of the given map, in its iteration order.
 * Cached lookup tables are handed out as ReadOnlyMap so that no caller can alter the cache.
 */
public class ReadOnlyMap<K, V> extends AbstractMap<K, V> implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final Map<K, V> map;

    public ReadOnlyMap()
    {
        this.map = Collections.emptyMap();
    }

    public ReadOnlyMap(Map<? extends K, ? extends V> source)
    {
        // Because the source is copied first, later changes to it do not show through. A null
        // source gives an empty map.
        this.map = Collections.unmodifiableMap(source == null ? new LinkedHashMap<K, V>() : new LinkedHashMap<K, V>(source));
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        return map.entrySet();
    }

    @Override
    public V get(Object key)
    {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }

    @Override
    public int size()
    {
        return map.size();
    }
}
