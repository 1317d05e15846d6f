/* Stand-in for the vendor's persistence/query framework: the cache of values read from tables. */
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An in-memory cache: values by key, each tied to the tables it was read from, so that it can be
 * dropped when one of those tables changes. A value read while one of its tables changed (the
 * thread missed the key before the change and caches it after) is not kept: it may hold the
 * rows from before the change.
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
    /** Counts the table changes; each table keeps the count of its last change. */
    private final AtomicLong changes = new AtomicLong();
    private final Map<String, Long> changedAt = new ConcurrentHashMap<String, Long>();
    /** The count of changes when this thread last missed each key. */
    private final ThreadLocal<Map<Object, Long>> missedAt = ThreadLocal.withInitial(HashMap::new);

    /** Caches the value; returns it. */
    public Object addToCache(Object key, Object value) {
        return addToCache(key, value, null);
    }

    /** Caches the value, tied to the tables; returns it. */
    public synchronized Object addToCache(Object key, Object value, List tableNames) {
        Long missed = key == null ? null : missedAt.get().remove(key);
        if (key != null && value != null) {
            Entry entry = new Entry(value, tableNames);
            for (String t : entry.tables) {
                Long changed = changedAt.get(t);
                if (missed != null && changed != null && changed > missed) {
                    return value;
                }
            }
            entries.put(key, entry);
        }
        return value;
    }

    public Object getFromCache(Object key) {
        if (key == null) {
            return null;
        }
        Entry e = entries.get(key);
        if (e == null) {
            missedAt.get().put(key, changes.get());
        }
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
    public synchronized void removeCachedDataForTable(String tableName) {
        String upperName = tableName.toUpperCase();
        changedAt.put(upperName, changes.incrementAndGet());
        for (Iterator<Map.Entry<Object, Entry>> it = entries.entrySet().iterator(); it.hasNext();) {
            if (it.next().getValue().tables.contains(upperName)) {
                it.remove();
            }
        }
    }

    public void clearCachedData() {
        entries.clear();
    }
}
