/* Stand-in for the vendor's persistence/query framework. */
package com.adventnet.persistence.cache;

public class CacheManager {
}
