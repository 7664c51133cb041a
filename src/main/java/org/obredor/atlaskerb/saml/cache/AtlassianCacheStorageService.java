/*
 * Implements OpenSAML's versioned key/value storage on top of one host cache, where each context
 * name maps to a HashMap from key to Item. Each operation first calls live to build a fresh copy
 * of the context's unexpired records. It changes that copy and writes it back through store, which
 * removes the cache entry once nothing is left. Versions start at 1 on create and rise by one on
 * each value change made through replace; changes to expiration alone keep the version. The read,
 * copy and write-back are separate cache calls, which is why every public method is synchronized
 * on the instance.
 */
package org.obredor.atlaskerb.saml.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.shibboleth.utilities.java.support.collection.Pair;

import org.opensaml.storage.AbstractStorageService;
import org.opensaml.storage.StorageRecord;
import org.opensaml.storage.VersionMismatchException;

/**
 * OpenSAML storage (here: the replay cache's seen message ids) kept in the host's cache. Each
 * storage context is one cache entry holding its records; expired records are dropped whenever
 * their context is touched. Changes are synchronised within this node.
 */
public class AtlassianCacheStorageService extends AbstractStorageService {
    /**
     * Context name to its records; both the HashMap value and Item are Serializable.
     */
    private final Cache<String, HashMap<String, Item>> cache;

    /**
     * The three sizes are set to Integer.MAX_VALUE, so the capabilities AbstractStorageService
     * reports put no practical bound on context, key or value length.
     */
    public AtlassianCacheStorageService(CacheManager cacheManager) {
        this.cache = cacheManager.getCache(AtlassianCacheStorageService.class.getName());
        setContextSize(Integer.MAX_VALUE);
        setKeySize(Integer.MAX_VALUE);
        setValueSize(Integer.MAX_VALUE);
    }

    @Override
    public synchronized boolean create(String context, String key, String value, Long expiration) {
        // Only unexpired records count here, so a key whose earlier record has expired can be
        // created again, starting over at version 1.
        HashMap<String, Item> records = live(context);
        if (records.containsKey(key)) {
            return false;
        }
        records.put(key, new Item(value, expiration, 1));
        store(context, records);
        return true;
    }

    @Override
    public synchronized StorageRecord read(String context, String key) {
        // Null both for a key never stored and for one whose record has expired.
        Item item = live(context).get(key);
        return item == null ? null : item.toRecord();
    }

    @Override
    public synchronized Pair<Long, StorageRecord> read(String context, String key, long version) {
        // An empty Pair means no live record. Otherwise the first element is the current version
        // and the second is the record only when it differs from the caller's: stored version 3
        // asked with 3 gives (3, null), asked with 2 gives (3, record).
        Item item = live(context).get(key);
        if (item == null) {
            return new Pair<>();
        }
        return new Pair<>(item.version, item.version == version ? null : item.toRecord());
    }

    @Override
    public synchronized boolean update(String context, String key, String value, Long expiration) {
        // Ignores versions; false only when no live record exists.
        return replace(context, key, value, expiration) != null;
    }

    @Override
    public synchronized Long updateWithVersion(long version, String context, String key, String value, Long expiration) throws VersionMismatchException {
        // A missing or expired record gives null rather than an exception; a version mismatch
        // throws; otherwise the new version comes back, for example 2 becomes 3.
        Item item = live(context).get(key);
        if (item == null) {
            return null;
        }
        if (item.version != version) {
            throw new VersionMismatchException();
        }
        return replace(context, key, value, expiration);
    }

    @Override
    public synchronized boolean updateExpiration(String context, String key, Long expiration) {
        // Value and version stay as they were; only the expiration changes.
        HashMap<String, Item> records = live(context);
        Item item = records.get(key);
        if (item == null) {
            return false;
        }
        records.put(key, new Item(item.value, expiration, item.version));
        store(context, records);
        return true;
    }

    @Override
    public synchronized boolean delete(String context, String key) {
        // Writes back even when the key was absent, which also persists the removal of any expired
        // records that live left out.
        HashMap<String, Item> records = live(context);
        boolean present = records.remove(key) != null;
        store(context, records);
        return present;
    }

    @Override
    public synchronized boolean deleteWithVersion(long version, String context, String key) throws VersionMismatchException {
        // Same checks as updateWithVersion, but a missing record gives false.
        HashMap<String, Item> records = live(context);
        Item item = records.get(key);
        if (item == null) {
            return false;
        }
        if (item.version != version) {
            throw new VersionMismatchException();
        }
        records.remove(key);
        store(context, records);
        return true;
    }

    @Override
    public synchronized void reap(String context) {
        // live leaves out the expired records and store writes the rest back, dropping the cache
        // entry when none are left.
        store(context, live(context));
    }

    @Override
    public synchronized void updateContextExpiration(String context, Long expiration) {
        HashMap<String, Item> records = live(context);
        // Every live record gets the same expiration; values and versions are kept.
        records.replaceAll((key, item) -> new Item(item.value, expiration, item.version));
        store(context, records);
    }

    @Override
    public synchronized void deleteContext(String context) {
        // Removes the whole entry at once, without reading it.
        cache.remove(context);
    }

    /**
     * Replaces the record's value and expiration and counts its version up. Returns the new
     * version, or null when there is no such record.
     */
    private Long replace(String context, String key, String value, Long expiration) {
        HashMap<String, Item> records = live(context);
        Item item = records.get(key);
        if (item == null) {
            return null;
        }
        // Builds a new Item instead of changing the old one, since Item is immutable.
        Item changed = new Item(value, expiration, item.version + 1);
        records.put(key, changed);
        store(context, records);
        return changed.version;
    }

    /**
     * A copy of the context's records without the expired ones.
     */
    private HashMap<String, Item> live(String context) {
        // A new map, so the cached one stays as it is until store writes this copy.
        HashMap<String, Item> records = new HashMap<>();
        Map<String, Item> stored = cache.get(context);
        if (stored != null) {
            // Expirations are epoch milliseconds compared with the clock. Null never expires, and
            // a record whose expiration equals now already counts as expired.
            long now = System.currentTimeMillis();
            stored.forEach((key, item) -> {
                if (item.expiration == null || item.expiration > now) {
                    records.put(key, item);
                }
            });
        }
        return records;
    }

    /**
     * An empty context is removed rather than stored, so empty maps never stay in the cache.
     */
    private void store(String context, HashMap<String, Item> records) {
        if (records.isEmpty()) {
            cache.remove(context);
        } else {
            cache.put(context, records);
        }
    }

    /**
     * Immutable snapshot of one record as kept in the cache; every change replaces it with a new
     * Item.
     */
    private static final class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String value;
        private final Long expiration;
        private final long version;

        private Item(String value, Long expiration, long version) {
            this.value = value;
            this.expiration = expiration;
            this.version = version;
        }

        /**
         * Each read hands out a new StorageRecord carrying this item's version.
         */
        private StorageRecord toRecord() {
            return new VersionedRecord(value, expiration, version);
        }
    }

    /**
     * StorageRecord subclass whose constructor also sets the version, so records returned by read
     * carry the stored version.
     */
    private static final class VersionedRecord extends StorageRecord {
        private VersionedRecord(String value, Long expiration, long version) {
            super(value, expiration);
            setVersion(version);
        }
    }
}
