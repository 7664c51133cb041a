// Stand-in for the host's API (Atlassian Cache): only the members this plug-in calls.
package com.atlassian.cache;

public interface CacheManager {
    /** The cache of this name, created empty on first use; the same cache for every later call. */
    <K, V> Cache<K, V> getCache(String name);
}
