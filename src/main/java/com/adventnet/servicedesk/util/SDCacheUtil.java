/*
 * Passes every call straight on to CacheUtil with the same arguments and returns its result
 * unchanged, so both classes read and write one set of caches. The class keeps no state of its
 * own, and its methods may be called in any order. Entries added here can be read through
 * CacheUtil and the other way round.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;

import java.util.List;

/**
 * The caches of the service desk's newer modules; the same cache repository as {@link CacheUtil}.
 */
public class SDCacheUtil {

    public static void addToCache(String cacheName, Object value, List tableNames) {
        CacheUtil.addToCache(cacheName, value, tableNames);
    }

    public static void addToCache(String cacheName, Object key, Object value, List tableNames) {
        CacheUtil.addToCache(cacheName, key, value, tableNames);
    }

    public static void addToLRUCache(String cacheName, Object key, Object value, List tableNames) {
        CacheUtil.addToLRUCache(cacheName, key, value, tableNames);
    }

    /**
     * T is picked by the caller's assignment. This method adds no type check of its own.
     */
    public static <T> T getFromCache(String cacheName) {
        return CacheUtil.getFromCache(cacheName);
    }

    public static <T> T getFromCache(String cacheName, Object key) {
        return CacheUtil.getFromCache(cacheName, key);
    }

    public static <T> T getFromCache(String cacheName, List tableNames, boolean checkTables) {
        return CacheUtil.getFromCache(cacheName, tableNames, checkTables);
    }

    public static DataObject getFromCache(String cacheName, String key, List tableNames, boolean checkTables) {
        return CacheUtil.getFromCache(cacheName, key, tableNames, checkTables);
    }

    public static <T> T getFromLRUCache(String cacheName, Object key) {
        return CacheUtil.getFromLRUCache(cacheName, key);
    }
}
