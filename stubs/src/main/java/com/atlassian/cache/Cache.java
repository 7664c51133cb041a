// Stand-in for the host's API (Atlassian Cache): only the members this plug-in calls.
package com.atlassian.cache;

public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);

    /** Stores the value unless the key is present; answers the value that was already there, or null. */
    V putIfAbsent(K key, V value);

    void remove(K key);
}
