/* Stand-in for the vendor's persistence/query framework: the cache of values read from tables. */
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cache: values by key, each tied to the tables it was read from, so that it can be
 * dropped when one of those tables changes.
 */
public class CacheRepository {

    private static final class Entry {
        final Object value;
        final List<String> tables = new ArrayList<String>();

        Entry(Object value, Collection<?> tables) {
            this.value = value;
            if (tables != null) {
                for (Object t : tables) {
                    this.tables.add(String.valueOf(t).toUpperCase());
                }
            }
        }
    }

    private final Map<Object, Entry> entries = new ConcurrentHashMap<Object, Entry>();

    /** Caches the value; returns it. */
    public Object addToCache(Object key, Object value) {
        return addToCache(key, value, null);
    }

    /** Caches the value, tied to the tables; returns it. */
    public Object addToCache(Object key, Object value, List tableNames) {
        if (key != null && value != null) {
            entries.put(key, new Entry(value, tableNames));
        }
        return value;
    }

    public Object getFromCache(Object key) {
        if (key == null) {
            return null;
        }
        Entry e = entries.get(key);
        return e == null ? null : e.value;
    }

    public Object getFromCache(Object key, List tableNames) {
        return getFromCache(key);
    }

    public Object getFromCache(Object key, List tableNames, boolean checkTables) {
        return getFromCache(key);
    }

    public void removeCachedData(Object key) {
        if (key != null) {
            entries.remove(key);
        }
    }

    /** Drops the values read from a table. */
    public void removeCachedDataForTable(String tableName) {
        String t = tableName.toUpperCase();
        for (Iterator<Map.Entry<Object, Entry>> it = entries.entrySet().iterator(); it.hasNext();) {
            if (it.next().getValue().tables.contains(t)) {
                it.remove();
            }
        }
    }

    public void clearCachedData() {
        entries.clear();
    }
}
