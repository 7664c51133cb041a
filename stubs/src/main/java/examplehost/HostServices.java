// Stand-in for the host (example host): the product's small platform services - events, transactions,
// caches and the app store's licensing.
package examplehost;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostServices {
    private HostServices() {
    }

    /** Publishes an event by logging it: the example host has no listeners. */
    public static class LoggingEventPublisher implements EventPublisher {
        private static final Logger log = LoggerFactory.getLogger(LoggingEventPublisher.class);

        @Override
        public void publish(Object event) {
            log.info("Event {}: {}", event.getClass().getName(), event);
        }
    }

    /** The plug-in only takes it in; the example host keeps its data in memory, without transactions. */
    public static class DirectTransactionTemplate implements TransactionTemplate {
    }

    /** Caches held in memory for the life of the host. */
    public static class MemoryCacheManager implements CacheManager {
        private final Map<String, MemoryCache<?, ?>> caches = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        @Override
        public <K, V> Cache<K, V> getCache(String name) {
            return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>());
        }
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {
        private final ConcurrentMap<K, V> entries = new ConcurrentHashMap<>();

        @Override
        public V get(K key) {
            return entries.get(key);
        }

        @Override
        public void put(K key, V value) {
            entries.put(key, value);
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }
    }

    /**
     * The app store (UPM) for a plug-in that was not bought: it has no licence. Nothing in the
     * program hands one in; a test that needs a paid licence registers its own PluginLicenseManager.
     */
    public static class UnpaidAppStore implements PluginLicenseManager {
        @Override
        public Option<PluginLicense> getLicense() {
            return Option.none();
        }
    }
}
