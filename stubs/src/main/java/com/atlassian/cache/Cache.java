// Stand-in for the host's API (Atlassian Cache): only the members this plug-in calls.
package com.atlassian.cache;

public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);

    void remove(K key);
}
