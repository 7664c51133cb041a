package org.obredor.atlaskerb.identityproviders.oidc;

import com.kantegasso.oidc.OidcData;
import com.kantegasso.oidc.OidcStringLiterals;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;

import org.obredor.atlaskerb.saml.IdpConfManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts an OIDC login: discovers the provider, builds the authorization URL and keeps the login in
 * the cache under its state until ResumeOidcLoginServlet takes it back.
 */
public class InitiateOidcLogin {
    private static final Logger log = LoggerFactory.getLogger(InitiateOidcLogin.class);

    private InitiateOidcLogin() {
    }

    /**
     * targetUrl is where the user goes after logging in, null for the product's start page.
     * loginHint and prompt are passed to the provider when given (for example the username already
     * known, or "login" to ask for a fresh authentication). A test login is recorded as started
     * under its state.
     */
    public static OidcLoginResult run(OidcIdpConfiguration idpConfiguration,
                                      IdpConfManager idpConfManager,
                                      String callbackUrl,
                                      String targetUrl,
                                      String loginHint,
                                      OidcDataCache oidcDataCache,
                                      String prompt,
                                      OidcLibWrapper oidcLibWrapper,
                                      boolean isTest) {
        final Either<String, OidcData> started = oidcLibWrapper.createOidcData(HashMap.of(
                        OidcStringLiterals.CLIENT_ID, idpConfiguration.getClientId(),
                        OidcStringLiterals.CLIENT_SECRET, idpConfiguration.getClientSecret(),
                        OidcStringLiterals.DISCOVERY_URL, idpConfiguration.getDiscoveryUrl(),
                        OidcStringLiterals.WORKAROUND, idpConfiguration.getOidcLibRepresentation(),
                        OidcStringLiterals.ISSUER_ALLOWLIST, idpConfiguration.getIssuerAllowList())
                        .put(OidcStringLiterals.REDIRECT_URI, callbackUrl)
                        .put(OidcStringLiterals.SCOPE, String.join(" ", idpConfiguration.getScopes())))
                .flatMap(oidcLibWrapper::discover)
                .flatMap(data -> oidcLibWrapper.authorize(data, loginHint, prompt));
        if (started.isLeft()) {
            log.error("Failed starting OIDC login with {} ({}): {}", idpConfiguration.getName(), idpConfiguration.getId(), started.getLeft());
            return new OidcLoginResult(null);
        }
        final OidcData data = started.get();
        final String state = data.get(OidcStringLiterals.STATE).get();
        oidcDataCache.put(state, new OidcDataWrapper(data, idpConfiguration.getId(), targetUrl, isTest));
        if (isTest) {
            idpConfManager.recordOidcTestStarted(idpConfiguration.getId(), targetUrl, data);
        }
        return new OidcLoginResult(data.get(OidcStringLiterals.AUTHORIZATION_URL).get());
    }

    /**
     * The URL to send the user to; none when the login could not start.
     */
    public static class OidcLoginResult {
        private final String authorizationUrl;

        OidcLoginResult(String authorizationUrl) {
            this.authorizationUrl = authorizationUrl;
        }

        public boolean isSuccess() {
            return authorizationUrl != null;
        }

        public String getAuthorizationUrl() {
            return authorizationUrl;
        }
    }
}
