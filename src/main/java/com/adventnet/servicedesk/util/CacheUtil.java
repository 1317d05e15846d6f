/*
 * Thin static wrappers over the persistence cache repository. Each entry is stored under a
 * composite string key built by key(): the cache name alone, or the name and a sub-key. The
 * repository gets the list of tables whose changes invalidate that entry. The LRU variants also
 * record each key of a name in an access-ordered map held in LRU_KEYS. Adding past LRU_SIZE keys
 * evicts the least recently used key from both that map and the repository. Reading through
 * getFromLRUCache refreshes a key's recency.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service desk's caches, kept in the persistence layer's cache repository: named values (or
 * values of a name and key) tied to the tables they were read from, so that a change to one of
 * those tables drops them. The LRU caches keep at most {@link #LRU_SIZE} keys per name.
 */
public class CacheUtil {

    private static Logger logger = Logger.getLogger(CacheUtil.class.getName());

    /**
     * Maximum number of keys tracked per cache name by the LRU methods; the 501st distinct key
     * evicts the least recently used one.
     */
    static final int LRU_SIZE = 500;

    /**
     * Cache name to its LRU key index; the outer map is guarded by synchronizing on itself, and
     * each inner map is a synchronized, access-ordered map.
     */
    private static final Map<String, Map<Object, Boolean>> LRU_KEYS = new LinkedHashMap<String, Map<Object, Boolean>>();

    private static CacheRepository repository() {
        return CacheManager.getCacheRepository();
    }

    private static String key(String cacheName, Object key) {
        // E.g. ("Users", 42) gives "Users::42"; a null key gives the bare name, so the keyed
        // methods with a null key share the entry of the unkeyed ones.
        return key == null ? cacheName : cacheName + "::" + key;
    }

    public static void addToCache(String cacheName, Object value, List tableNames) {
        repository().addToCache(key(cacheName, null), value, tableNames);
    }

    public static void addToCache(String cacheName, Object key, Object value, List tableNames) {
        repository().addToCache(key(cacheName, key), value, tableNames);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getFromCache(String cacheName) {
        return (T) repository().getFromCache(key(cacheName, null));
    }

    @SuppressWarnings("unchecked")
    public static <T> T getFromCache(String cacheName, Object key) {
        return (T) repository().getFromCache(key(cacheName, key));
    }

    @SuppressWarnings("unchecked")
    public static <T> T getFromCache(String cacheName, List tableNames, boolean checkTables) {
        return (T) repository().getFromCache(key(cacheName, null), tableNames, checkTables);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getFromCache(String cacheName, Object key, List tableNames, boolean checkTables) {
        return (T) repository().getFromCache(key(cacheName, key), tableNames, checkTables);
    }

    /** Caches the value under the name and key; the oldest key of the name goes past LRU_SIZE. */
    public static void addToLRUCache(String cacheName, Object key, Object value, List tableNames) {
        Map<Object, Boolean> keys;
        synchronized (LRU_KEYS) {
            keys = LRU_KEYS.get(cacheName);
            if (keys == null) {
                // The true flag makes the map access-ordered, so each get or put moves the key to
                // the end and the eldest entry is the least recently used.
                keys = Collections.synchronizedMap(new LinkedHashMap<Object, Boolean>(16, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<Object, Boolean> eldest) {
                        // Runs after each put; when the size reaches 501 the eldest key's
                        // repository entry is removed too, so the index and the repository stay in
                        // step.
                        if (size() > LRU_SIZE) {
                            repository().removeCachedData(key(cacheName, eldest.getKey()));
                            return true;
                        }
                        return false;
                    }
                });
                LRU_KEYS.put(cacheName, keys);
            }
        }
        // The key is recorded first, so any eviction it triggers happens before the new value is
        // cached.
        keys.put(key, Boolean.TRUE);
        // A null value is stored as Boolean.TRUE, so a key cached with no value still reads as
        // present in checkLRUCacheContainsKey.
        repository().addToCache(key(cacheName, key), value == null ? Boolean.TRUE : value, tableNames);
        logger.log(Level.FINEST, "Cached {0} in {1}", new Object[]{key, cacheName});
    }

    @SuppressWarnings("unchecked")
    public static <T> T getFromLRUCache(String cacheName, Object key) {
        Map<Object, Boolean> keys;
        synchronized (LRU_KEYS) {
            keys = LRU_KEYS.get(cacheName);
        }
        if (keys != null) {
            // The result is ignored; the call only moves the key to most recently used, which
            // protects it from the next eviction.
            keys.get(key);
        }
        return (T) repository().getFromCache(key(cacheName, key));
    }

    public static boolean checkLRUCacheContainsKey(String cacheName, String key) {
        // Checks only the repository, so an entry dropped by a table change reads as absent even
        // while its key is still in the LRU index.
        return repository().getFromCache(key(cacheName, key)) != null;
    }

    /** Drops the named value (and its keyed values' index). */
    public static void removeFromCache(String cacheName) {
        // Removes only the entry stored under the bare name; keyed entries named name::key are
        // separate repository entries and are not touched here.
        repository().removeCachedData(key(cacheName, null));
    }
}
