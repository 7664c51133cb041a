package org.obredor.atlaskerb.saml.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;

import org.obredor.samllib.spi.AuthnState;
import org.obredor.samllib.spi.AuthnStateCache;

/**
 * The sent SAML request ids, kept in the host's cache so every service provider instance sees them.
 */
public class AtlassianAuthnStateCache implements AuthnStateCache {
    private final Cache<String, AuthnState> cache;

    public AtlassianAuthnStateCache(CacheManager cacheManager) {
        this.cache = cacheManager.getCache(AtlassianAuthnStateCache.class.getName());
    }

    @Override
    public void put(String authnRequestId, AuthnState state) {
        cache.put(authnRequestId, state);
    }

    /**
     * Synchronised so that two answers to the same request cannot both take its state.
     */
    @Override
    public synchronized AuthnState remove(String authnRequestId) {
        AuthnState state = cache.get(authnRequestId);
        if (state != null) {
            cache.remove(authnRequestId);
        }
        return state;
    }
}
