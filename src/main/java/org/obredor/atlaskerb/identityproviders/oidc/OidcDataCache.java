package org.obredor.atlaskerb.identityproviders.oidc;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.vavr.control.Option;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Started OIDC logins by their state value, until the provider calls back. Each login can be
 * resumed once; a login not resumed within an hour is dropped.
 */
@Component
public class OidcDataCache {
    private final Cache<String, OidcDataWrapper> logins = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build();

    @Inject
    public OidcDataCache() {
    }

    public void put(String state, OidcDataWrapper oidcDataWrapper) {
        logins.put(state, oidcDataWrapper);
    }

    /**
     * Gives the login back and forgets it, so a replayed state finds nothing.
     */
    public Option<OidcDataWrapper> pop(String state) {
        return Option.of(logins.asMap().remove(state));
    }
}
