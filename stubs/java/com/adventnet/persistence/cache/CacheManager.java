/* Stand-in for the vendor's persistence/query framework: the cache of values read from tables. */
package com.adventnet.persistence.cache;

/** Gives the process's cache repository. */
public class CacheManager {

    private static final CacheRepository REPOSITORY = new CacheRepository();

    private CacheManager() {
    }

    public static CacheRepository getCacheRepository() {
        return REPOSITORY;
    }
}
