// Stand-in for the maker's SAML library, written from its callers: what the library asks of the
// plug-in for one identity provider (endpoints, keys, caches, request building) and the
// callbacks it hands validated responses and logout messages to.
package org.obredor.samllib.spi;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutValidationResult;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.security.credential.Credential;
import org.opensaml.storage.ReplayCache;
import org.opensaml.xmlsec.signature.Signature;

public interface ServiceProviderSpi {
    String getIdentityProviderId();

    /** Seen message ids; null means no replay check. */
    ReplayCache getReplayCache();

    AuthnStateCache getAuthnStateCache(HttpServletRequest req);

    /** The identity provider's single sign-on URL, where authentication requests go. */
    String getIdpDestination(HttpServletRequest req);

    /** This service provider's assertion consumer URL: the expected Destination and Recipient of responses. */
    String getACSLocation(HttpServletRequest req);

    /** This service provider's single logout URL: the expected Destination of logout messages. */
    String getLogoutLocation(HttpServletRequest req);

    /** This service provider's entity id: the Issuer of its requests and the expected Audience. */
    String getIssuerName(HttpServletRequest req);

    /** The service provider's key pair: signs its requests and decrypts encrypted assertions. */
    Credential getSigningCredential();

    String nextSamlRequestId();

    /** The provider credentials that may have made the given signature. */
    List<Credential> getIdentityProviderCredentials(Signature signature);

    List<Credential> getAllIdentityProviderCredentials();

    AuthnRequest buildAuthnRequest(HttpServletRequest request);

    boolean isForceAuthn(HttpServletRequest request);

    String getRelayState(HttpServletRequest request, AuthnRequest authnRequest);

    String getRelayState(HttpServletRequest request, LogoutRequest logoutRequest);

    /** How far, in milliseconds, an IssueInstant may lie from now, either way. */
    int getIssueInstantLifeTimeMs();

    boolean isEncryptedAssertionsRequired();

    boolean isSingleLogoutEnabled();

    String getIdpSingleLogoutServiceURL();

    /** The identification stored for the request's login session, if any. */
    Optional<SAMLSessionIdentification> getSessionIdentification(HttpServletRequest req);

    SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy();

    void responseValidationSucceded(SamlResponseValidationResult result) throws IOException;

    void responseValidationFailed(SamlResponseValidationResult result) throws IOException;

    void invalidateSession(HttpServletRequest req, HttpServletResponse res);

    void logoutSuccess(SamlLogoutValidationResult result) throws IOException;

    void logoutFailed(SamlLogoutValidationResult result) throws IOException;
}
