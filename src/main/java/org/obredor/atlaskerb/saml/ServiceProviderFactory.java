/*
 * Adapts one SAML identity-provider configuration at a time to the samllib ServiceProviderSpi
 * callbacks. On the way out, it builds the AuthnRequest and relay state and supplies signing and
 * validation credentials. On the way back, it takes a validated response and evaluates its
 * attributes, creates or updates the user in the just-in-time (JIT) directory and syncs groups. It
 * then either logs the user into the host product and redirects, or renders a 401 error page. All
 * adapters from getInstance share one replay cache, one authn state cache and one ID generator,
 * all built when the factory is constructed. A relay state of "test" marks an admin test login,
 * which is recorded and redirected to a result page instead of logging anyone in.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.cache.CacheManager;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.directory.SynchronisableDirectoryProperties;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.kantegasso.runtimetrust.Fingerprint;

import io.vavr.collection.Array;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.GroupEvaluation;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.cache.AtlassianAuthnStateCache;
import org.obredor.atlaskerb.saml.cache.AtlassianCacheStorageService;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelper;
import org.obredor.atlaskerb.saml.logout.SingleLogoutAppHelperFactory;
import org.obredor.atlaskerb.saml.util.SessionIdentificationHelper;
import org.obredor.atlaskerb.saml.util.XmlUtils;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.atlaskerb.websudo.WebSudoServlet;
import org.obredor.samllib.IdGenerator;
import org.obredor.samllib.spi.AuthnStateCache;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.ResultType;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutValidationResult;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.obredor.samllib.validation.ValidationResult;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import org.opensaml.saml.saml2.core.impl.AuthnRequestBuilder;
import org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml.saml2.core.impl.NameIDPolicyBuilder;
import org.opensaml.saml.saml2.core.impl.RequestedAuthnContextBuilder;
import org.opensaml.security.credential.Credential;
import org.opensaml.storage.ReplayCache;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component built once by constructor injection; host services come in through
 * ComponentImport, and the rest are plugin components.
 */
@Component
public class ServiceProviderFactory {
    /**
     * Session attribute holding the JSON form of the SAML session identification; it is written at
     * successful login and read back by getSessionIdentification.
     */
    public static final String SESSION_IDENTIFICATION_KEY = "sessionIdentification";
    private static final Logger log = LoggerFactory.getLogger(ServiceProviderFactory.class);
    private final ConnectorConfManager connectorConfManager;
    private final IdpConfManager idpConfManager;
    private final ReplayCache replayCache;
    private final AuthnStateCache authnStateCache;
    private final KerbConfManager kerbConfManager;
    private final AuditLogFacade auditLogFacade;
    /**
     * One generator for the whole factory, so every adapter draws its AuthnRequest IDs from the
     * same source.
     */
    private final IdGenerator idGenerator = new IdGenerator();
    private final TemplateRenderer renderer;
    private final HostApp hostApp;
    private final SingleLogoutAppHelper logoutAppHelper;
    private final SAMLResponseEvaluator responseEvaluator;
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final SafeRedirect safeRedirect;

    /**
     * Session attribute that can override the relay state after login; it is consumed once
     * (removed) when the IdP's instant-login-in-session setting is on.
     */
    public static final String INSTANT_LOGIN_TARGET_URL = "samlInstantLoginUrl";

    /**
     * The host app and the logout helper are resolved once here from their factories and reused by
     * every adapter.
     */
    @Inject
    public ServiceProviderFactory(
            @ComponentImport UserManager userManager,
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport CacheManager cacheManager,
            @ComponentImport TemplateRenderer renderer,
            IdpConfManager idpConfManager,
            KerbConfManager kerbConfManager,
            AuditLogFacade auditLogFacade,
            ConnectorConfManager connectorConfManager,
            HostAppFactory hostAppFactory,
            SAMLResponseEvaluator responseEvaluator,
            SafeRedirect safeRedirect,
            SingleLogoutAppHelperFactory singleLogoutAppHelperFactory) {

        this.connectorConfManager = connectorConfManager;
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
        this.auditLogFacade = auditLogFacade;
        this.renderer = renderer;
        this.hostApp = hostAppFactory.getInstance();
        this.logoutAppHelper = singleLogoutAppHelperFactory.getInstance();
        this.responseEvaluator = responseEvaluator;
        this.userManager = userManager;
        this.applicationProperties = applicationProperties;
        this.safeRedirect = safeRedirect;

        // Strict mode makes a storage error count as a replay, so a failing cache rejects the
        // message instead of letting it through.
        this.replayCache = new ReplayCache();
        replayCache.setStrict(true);
        // Replay entries live in the Atlassian cache, so they are kept across requests and shared
        // by all adapters.
        replayCache.setStorage(new AtlassianCacheStorageService(cacheManager));

        // The authn state cache is also shared; getAuthnStateCache ignores the request and always
        // returns this instance.
        this.authnStateCache = new AtlassianAuthnStateCache(cacheManager);
    }

    public static String getTargetLinkUrl(String urlString, String baseUrl) {
        return Try.of(() -> urlString)
                .mapTry(URI::new)
                .filterTry(uri -> uri.isAbsolute() ? validateAbsoluteUri(uri, baseUrl) : validateRelativeUri(uri))
                .map(URI::toString)
                .getOrNull();
    }

    /**
     * The URL must use http or https and must start, as plain text, with the base URL. It must not
     * contain "javascript:" or "<script". Any exception on the way, such as toURL failing for an
     * unknown protocol, yields false.
     */
    private static boolean validateAbsoluteUri(URI uri, String baseUrl) {
        return Try.of(() -> uri)
                .mapTry(URI::toURL)
                .filterTry(url -> Array.of("http", "https").contains(url.getProtocol()))
                .mapTry(URL::toString)
                .filterTry(s -> StringUtils.startsWith(s, baseUrl))
                .filterTry(s -> !StringUtils.contains(s, "javascript:"))
                .filterTry(s -> !StringUtils.contains(s, "<script"))
                .mapTry(s -> true)
                .getOrElse(false);
    }

    private static boolean validateRelativeUri(URI uri) {
        return Try.of(() -> uri)
                .mapTry(URI::toString)
                .filterTry(s -> !StringUtils.contains(s, "://"))
                .filterTry(s -> !StringUtils.contains(s, "javascript:"))
                .filterTry(s -> !StringUtils.contains(s, "<script"))
                .mapTry(s -> true)
                .getOrElse(false);
    }

    /**
     * Each call makes a new adapter, which snapshots the IdP's signing credentials at that moment;
     * configuration changes take effect only in adapters made later.
     */
    public ServiceProviderSpi getInstance(SamlIdpConfiguration idpConfiguration) {
        return new SpConfSpi(idpConfiguration);
    }

    /**
     * Runs only for directories carrying an application.name attribute that the connector
     * configuration does not know. It also needs the directory's group sync mode to be ALWAYS. The
     * password-less SSO authentication is done only for its side effect in the remote Crowd, and
     * the token is invalidated right away. An OperationFailedException thrown outside the inner
     * try reaches the caller, which renders an error page.
     */
    private void authenticateUserInCrowdSSO(final Principal principal, final Directory userDirectory) throws OperationFailedException {
        final String realApplicationName = userDirectory.getAttributes().get("application.name");
        if (realApplicationName != null &&
                connectorConfManager.getDirectory(realApplicationName) == null) {
            //Authentication SSO session with connector
            // (Only if not running inside connector)
            try {
                SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth groupSyncMode = SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.forDirectory(userDirectory);
                if (groupSyncMode == SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.ALWAYS) {
                    DbCachingRemoteDirectoryInstanceLoader instanceLoader = ComponentLocator.getComponent(DbCachingRemoteDirectoryInstanceLoader.class);
                    DbCachingRemoteDirectory directory = (DbCachingRemoteDirectory) instanceLoader.getDirectory(userDirectory);
                    RemoteCrowdDirectory crowdDirectory = (RemoteCrowdDirectory) this.hostApp.getAuthorativeDirectory(directory);
                    try {
                        // The context has no password and no validation factors;
                        // authenticateSSOUserWithoutValidatingPassword needs only the name.
                        UserAuthenticationContext authenticationContext = new UserAuthenticationContext(principal.getName(), null, new ValidationFactor[0], null);
                        String token = crowdDirectory.getCrowdClient().authenticateSSOUserWithoutValidatingPassword(authenticationContext);
                        crowdDirectory.getCrowdClient().invalidateSSOToken(token);
                    } catch (OperationFailedException e) {
                        // A failure of the remote REST call is logged at debug level and does not
                        // stop the login.
                        log.debug("REST-call failed. Likely because of a remote jira");
                    } catch (ApplicationPermissionException | InactiveAccountException | InvalidAuthenticationException | ApplicationAccessDeniedException e) {
                        log.error("Error authenticating user remotely", e);
                    }
                }
            } catch (NoClassDefFoundError e) {
                //This normally means that the required Crowd API is too old and not compatible with triggering this. Sync will happen on next scheduled synchronisation.
                log.debug("Unable to perform user sync on login since Crowd API is too old and not compatible with triggering this. Sync will happen on next scheduled synchronisation");
            }
        }
    }

    /**
     * Sends a 401 HTML page that must not be cached. The "Return" link is the relay state only if
     * getTargetLinkUrl accepts it against the absolute base URL; otherwise requestURI is null.
     */
    private void renderErrors(List<String> errors, SamlResponseValidationResult result) throws IOException {
        HttpServletResponse resp = result.getResponse();
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        resp.setStatus(Response.Status.UNAUTHORIZED.getStatusCode());
        Map<String, Object> model = newModel();

        model.put("errors", errors);
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        final String targetUrl = getTargetLinkUrl(result.getRelayState(),
                applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));

        model.put("requestURI", targetUrl);
        model.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        model.put("displayName", applicationProperties.getDisplayName());
        renderer.render("templates/saml/login-error.vm", model, resp.getWriter());
    }

    /**
     * Unlike renderErrors, no status code is set here, so the response keeps whatever status it
     * already had. The IdP name is looked up through the adapter that handled the logout.
     */
    private void renderLogoutErrors(SamlLogoutValidationResult result, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        Map<String, Object> model = newModel();
        model.put("errors", result.getResults());
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        model.put("displayName", applicationProperties.getDisplayName());
        String id = result.getServiceProviderSpi().getIdentityProviderId();
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);
        model.put("idp", configuration.getName());
        renderer.render("templates/saml/logout-error.vm", model, resp.getWriter());
    }

    private boolean isSystemAdmin(HttpServletRequest request) {
        return HttpUrlUtils.isSystemAdmin(userManager, request);
    }

    /**
     * A response without a SAML object gets a 400 and nothing is recorded. Otherwise the
     * marshalled XML is stored with the evaluation and the client IP. A notification mail goes out
     * only if addresses are configured and the tester is not a system admin; mail errors are
     * logged and swallowed. The browser then goes to the test result page for this AuthnRequest
     * ID.
     */
    private void recordTest(SamlResponseValidationResult result, ResponseEvaluationCode code, SAMLResponseEvaluationResult evaluationResult, IdpConfiguration idpConfiguration) throws IOException {
        if (result.getResponseObject() == null) {
            result.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "Response did not contain a SAML response object");
            return;
        }

        try {
            String xml = XmlUtils.serializeXml(XMLObjectSupport.marshall(result.getResponseObject()));
            idpConfManager.recordTestResult(idpConfiguration.getId(), result, evaluationResult, xml, kerbConfManager.getRemoteIpAddress(result.getRequest()));
            if (idpConfiguration.getNotificationEmails() != null && (!isSystemAdmin(result.getRequest()))) {
                try {
                    sendNotificationEmails(result, idpConfiguration);
                } catch (Exception e) {
                    log.error("Could not send notification emails", e);
                }
            }
        } catch (MarshallingException e) {
            // Marshalling an already parsed response is not expected to fail, so the failure is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }

        String location = TestUtils.testResultURL(result.getRequest(), idpConfiguration, idpConfManager, userManager, result.getAuthnRequestID());
        result.getResponse().sendRedirect(location);
    }

    /**
     * Does nothing unless the host supports and has enabled SMTP.
     */
    private void sendNotificationEmails(SamlResponseValidationResult result, IdpConfiguration idpConfiguration) {
        if (!hostApp.isSMTPSupported() || !hostApp.isSMTPEnabled()) {
            return;
        }
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);

        String evalPath = idpConfManager.getServiceProviderEvaluateTestUrl(result.getRequest(), idpConfiguration.getId());
        // The context path is cut off the evaluate path before it is joined to the canonical base
        // URL. For example, context /wiki and /wiki/plugins/x/eval give base + /plugins/x/eval?id=
        // + the request ID.
        evalPath = evalPath.substring(result.getRequest().getContextPath().length());
        String url = baseUrl + evalPath + "?id=" + result.getAuthnRequestID();

        String subject = "New SAML authentication test result";
        String body = "A new SAML authentication test result was received\n\n" +
                "Visit the following URL to see the result:\n\n" +
                url;

        // The configured value is comma-separated and each entry is trimmed; blank entries are
        // skipped, so "a, ,b" sends two mails.
        for (String recipient : idpConfiguration.getNotificationEmails().split(",")) {
            recipient = recipient.trim();
            if (!recipient.isEmpty()) {
                hostApp.sendEmail(recipient, subject, body);
            }
        }
    }

    /**
     * Every rendered template gets the plugin key and the web resource key built from it.
     */
    protected Map<String, Object> newModel() {
        Map<String, Object> model = new HashMap<>();
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        return model;
    }

    /**
     * Holds one IdP configuration and the credentials derived from it. Everything else comes from
     * the enclosing factory's shared caches and services.
     */
    private class SpConfSpi implements ServiceProviderSpi {
        private final String USERNAME_ATTR = ServiceProviderSpi.class.getName() + "_username";
        private final SamlIdpConfiguration samlIdpConfiguration;
        /**
         * Validation credentials keyed by the SHA-1 fingerprint of each configured IdP signing
         * certificate; the same certificate listed twice ends up as one entry.
         */
        private final Map<String, Credential> idpValidationCredentials = new HashMap<>();
        private final Credential authnSigningCertCredential;

        public SpConfSpi(SamlIdpConfiguration samlIdpConfiguration) {
            this.samlIdpConfiguration = samlIdpConfiguration;

            // Credentials are built once, here. The SP signing credential comes from the global SP
            // configuration, not from this IdP.
            for (byte[] certBytes : samlIdpConfiguration.getSigningCerts()) {
                idpValidationCredentials.put(Fingerprint.sha1Fingerprint(certBytes), idpConfManager.getIdpSigningCredential(certBytes));
            }
            this.authnSigningCertCredential = idpConfManager.getSpSigningCredential();
        }

        @Override
        public String getIdentityProviderId() {
            return samlIdpConfiguration.getId();
        }

        public ReplayCache getReplayCache() {
            return replayCache;
        }


        public AuthnStateCache getAuthnStateCache(HttpServletRequest req) {
            return authnStateCache;
        }

        public String getIdpDestination(HttpServletRequest req) {
            return samlIdpConfiguration.getIdpURL();
        }

        public String getACSLocation(HttpServletRequest req) {
            return idpConfManager.getServiceProviderLoginUrl(req, samlIdpConfiguration.getId());
        }

        public String getLogoutLocation(HttpServletRequest req) {
            return idpConfManager.getServiceProviderLogoutServiceUrl(req, samlIdpConfiguration.getId());
        }

        /**
         * A CUSTOM issuer is used only when it is non-null and non-empty. In every other case the
         * ACS URL of this IdP doubles as the SP entity ID.
         */
        public String getIssuerName(HttpServletRequest req) {
            if (samlIdpConfiguration.getIssuerPolicy() == SamlIdpConfiguration.IssuerPolicy.CUSTOM &&
                    samlIdpConfiguration.getIssuer() != null &&
                    !samlIdpConfiguration.getIssuer().isEmpty()) {

                return samlIdpConfiguration.getIssuer();

            }

            return getACSLocation(req);
        }


        public Credential getSigningCredential() {
            return authnSigningCertCredential;
        }

        public String nextSamlRequestId() {
            return idGenerator.next();
        }


        /**
         * Only the first certificate found in the signature's X509Data elements is examined,
         * because both branches return inside the loop. If its fingerprint is configured, only
         * that credential is offered; if not, an empty list is returned and no configured key is
         * tried. A signature with no KeyInfo, or with no certificates in it, falls through to all
         * configured credentials.
         */
        public List<Credential> getIdentityProviderCredentials(Signature signature) {
            if (signature.getKeyInfo() != null && signature.getKeyInfo().getX509Datas() != null) {
                for (X509Data x509Data : signature.getKeyInfo().getX509Datas()) {
                    for (X509Certificate certificate : x509Data.getX509Certificates()) {
                        String base64 = certificate.getValue();
                        final Credential credential = idpValidationCredentials.get(Fingerprint.sha1Fingerprint(Base64.decodeBase64(base64)));
                        if (credential == null) {
                            return Collections.emptyList();
                        } else {
                            return Collections.singletonList(credential);
                        }
                    }
                }
            }
            return new ArrayList<>(idpValidationCredentials.values());

        }

        public List<Credential> getAllIdentityProviderCredentials() {
            return new ArrayList<>(idpValidationCredentials.values());
        }

        /**
         * Builds the default request that buildAuthnRequest then adjusts. It asks for an HTTP-POST
         * response to this IdP's ACS URL and uses an entity-format issuer. The NameID policy is
         * "unspecified" with AllowCreate on, and the requested context is EXACT
         * PasswordProtectedTransport. When ForceAuthn applies, getSession() creates a session if
         * needed so the ForceAuthInitiated marker can be stored.
         */
        private AuthnRequest createAuthnRequest(HttpServletRequest req) {

            AuthnRequest authnRequest = new AuthnRequestBuilder().buildObject();

            if (this.isForceAuthn(req)) {
                authnRequest.setForceAuthn(true);
                req.getSession().setAttribute("ForceAuthInitiated", "true");
            }

            authnRequest.setIsPassive(false);

            authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            authnRequest.setAssertionConsumerServiceURL(getACSLocation(req));


            Issuer issuer = new IssuerBuilder().buildObject();
            issuer.setValue(getIssuerName(req));
            issuer.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
            authnRequest.setIssuer(issuer);
            authnRequest.setDestination(getIdpDestination(req));
            authnRequest.setIssueInstant(DateTime.now());
            // The ID must be set here because getRelayState records it for test logins and the
            // library later matches the response against it.
            authnRequest.setID(nextSamlRequestId());
            NameIDPolicy nameIDPolicy = new NameIDPolicyBuilder().buildObject();
            nameIDPolicy.setAllowCreate(true);
            nameIDPolicy.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
            authnRequest.setNameIDPolicy(nameIDPolicy);
            RequestedAuthnContext requestedAuthnContext = new RequestedAuthnContextBuilder().buildObject();
            requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
            AuthnContextClassRef authnContextClassRef = new AuthnContextClassRefBuilder().buildObject();
            authnContextClassRef.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
            requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef);
            authnRequest.setRequestedAuthnContext(requestedAuthnContext);

            return authnRequest;
        }

        /**
         * Applies the IdP's policies to the default request. With DO_NOT_SEND the requested
         * context is removed, and with CUSTOM its comparison and class references are replaced.
         * Any other policy keeps EXACT PasswordProtectedTransport. AllowCreate is then always
         * overwritten from the configuration. A custom NameID format is used only when it is not
         * blank.
         */
        public AuthnRequest buildAuthnRequest(HttpServletRequest request) {

            AuthnRequest authnRequest = createAuthnRequest(request);
            switch (samlIdpConfiguration.getRequestedAuthnContextPolicy()) {
                case DO_NOT_SEND:
                    authnRequest.setRequestedAuthnContext(null);
                    break;
                case CUSTOM:
                    AuthnContextComparisonTypeEnumeration comparison;
                    switch (samlIdpConfiguration.getRequestedAuthnContextComparison()) {
                        case MINIMUM:
                            comparison = AuthnContextComparisonTypeEnumeration.MINIMUM;
                            break;
                        case MAXIMUM:
                            comparison = AuthnContextComparisonTypeEnumeration.MAXIMUM;
                            break;
                        case BETTER:
                            comparison = AuthnContextComparisonTypeEnumeration.BETTER;
                            break;
                        // Any other comparison setting, including EXACT, maps to EXACT.
                        default:
                            comparison = AuthnContextComparisonTypeEnumeration.EXACT;
                            break;
                    }
                    authnRequest.getRequestedAuthnContext().setComparison(comparison);

                    List<AuthnContextClassRef> refs = authnRequest.getRequestedAuthnContext().getAuthnContextClassRefs();
                    refs.clear();

                    // One class reference per line, trimmed, with blank lines dropped; "a\n\n b "
                    // yields refs "a" and "b". If every line is blank, the list stays empty.
                    for (String ref : samlIdpConfiguration.getAuthnContextClassRef().split("\n")) {
                        ref = ref.trim();
                        if (!ref.isEmpty()) {
                            AuthnContextClassRef accr = new AuthnContextClassRefBuilder().buildObject();
                            accr.setAuthnContextClassRef(ref);
                            refs.add(accr);
                        }
                    }
                    break;
                default:
                    break;

            }
            authnRequest.getNameIDPolicy().setAllowCreate(samlIdpConfiguration.getAllowCreate() == IdpConfiguration.AllowCreate.TRUE);

            if (samlIdpConfiguration.getNameIdFormat() == IdpConfiguration.NameIdFormat.CUSTOM) {
                String customNameIdFormat = samlIdpConfiguration.getCustomNameIdFormat();
                if (customNameIdFormat != null && !customNameIdFormat.trim().isEmpty()) {
                    authnRequest.getNameIDPolicy().setFormat(customNameIdFormat.trim());
                }
            }

            return authnRequest;
        }

        /**
         * Uses getSession(false) so that a lookup never creates a session. Without a session or
         * without the attribute the result is empty; otherwise the stored JSON is parsed back.
         */
        @Override
        public Optional<SAMLSessionIdentification> getSessionIdentification(HttpServletRequest req) {
            return Optional.ofNullable(req.getSession(false))
                    .flatMap(session -> Optional.ofNullable((String) session.getAttribute(SESSION_IDENTIFICATION_KEY)))
                    .map(SessionIdentificationHelper::fromJson);
        }

        @Override
        public SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy() {
            // A missing policy in the configuration falls back to the library default.
            return Option.of(samlIdpConfiguration.getSessionIdentificationValidationPolicy())
                    .getOrElse(SAMLSessionIdentification.ValidationPolicy::getDefault);
        }

        @Override
        public void responseValidationFailed(SamlResponseValidationResult result) throws IOException {
            // A test response without an AuthnRequest ID cannot be matched to a started test, so
            // it gets the normal error page instead.
            if (isTest(result) && result.getAuthnRequestID() != null) {
                recordTest(result, ResponseEvaluationCode.FAILED_SAML_VALIDATION, null, samlIdpConfiguration);
                return;
            }

            List<ResultType> resultTypes = new ArrayList<>();

            for (ValidationResult validationResult : result.getResults()) {
                resultTypes.add(validationResult.getType());
            }

            // The result types are joined by List.toString into one bracketed, comma-separated
            // string used in both the log and the page.
            String errorCodes = resultTypes.toString();

            log.error("SAML response validation failed with the following error codes: " + errorCodes);
            renderErrors(Collections.singletonList("SAML Response validation failed: " + errorCodes), result);
        }

        @Override
        public void responseValidationSucceded(SamlResponseValidationResult result) throws IOException {
            List<String> errors = new ArrayList<>();

            SAMLResponseEvaluationResult evaluationResult = responseEvaluator.evaluate(samlIdpConfiguration,
                    result,
                    samlIdpConfiguration.getUsernameAttributePriority(),
                    samlIdpConfiguration.getUserLookupAttribute(),
                    samlIdpConfiguration.getUserLookupTransform(),
                    samlIdpConfiguration.getCustomNameAttribute(),
                    samlIdpConfiguration.getCustomGivenNameAttribute(),
                    samlIdpConfiguration.getCustomSurnameAttribute(),
                    samlIdpConfiguration.getNameAttributeMapping(),
                    samlIdpConfiguration.getCustomEmailAttribute(),
                    true);

            String username = evaluationResult.getSearchedUsername();

            // Tests are recorded before the license check, so test logins work without a valid
            // license.
            if (isTest(result)) {
                recordTest(result, evaluationResult.getCode(), evaluationResult, samlIdpConfiguration);
                return;
            }

            if (!idpConfManager.isLicenseValid()) {
                errors.add("Obredor SSO Plugin license is not valid");
                renderErrors(errors, result);
                return;
            }

            PrincipalEntry principalEntry = evaluationResult.getResolvedPrincipalEntry();

            // This error is recorded but does not stop the flow; the checks below still run and
            // may add more.
            if (evaluationResult.getAttributeInfos().isEmpty()) {
                errors.add("The response contained no attribute which could be used as usernames");
                auditLogFacade.loginFailed(null, "SAML", "The response contained no attribute which could be used as usernames");
            }

            AttributeInfo configuredUsernameAttribute = evaluationResult.getConfiguredUsernameAttributeInfo();

            // If the configured username attribute is missing, or the user's domain is rejected,
            // provisioning and login are skipped and only the error page follows.
            if (configuredUsernameAttribute == null) {
                errors.add("The response did not contain the expected SAML username attribute");
            } else if (evaluationResult.isUserDomainRejected()) {
                String userDomain = evaluationResult.getUserDomain();
                if (userDomain != null) {
                    // The message differs by whether a domain could be read at all: a rejected
                    // domain names it, while a missing domain means the username had none.
                    errors.add(String.format("Identity provider does not allow logging in users from domain @%s. Username is %s", userDomain, username));
                    auditLogFacade.loginFailed(username, "SAML", "Identity provider does not allow logging in users from domain");
                } else {
                    errors.add(String.format("Identity provider configuration restricts login to usernames with a known domain. The authenticated username %s does not end with a domain", username));
                    auditLogFacade.loginFailed(username, "SAML", "Identity provider configuration restricts login to usernames with a known domain. The authenticated username does not end with a domain");
                }
            } else {
                // Do group check
                List<ManagedGroup> managedOrAutoGroups = samlIdpConfiguration.isCreateAllIncomingGroups() ? samlIdpConfiguration.getAutoGroups() : samlIdpConfiguration.getManagedGroups();
                responseEvaluator.evaluateGroups(username,
                        managedOrAutoGroups,
                        responseEvaluator.findSamlGroups(result.getAssertions()),
                        evaluationResult.getGroupEvaluation(), samlIdpConfiguration.isCreateAllIncomingGroups(), false);

                UserRecipe userRecipe = evaluationResult.getUserRecipe();

                // Making a copy so we can adjust the allowed relay state if enabled
                HttpServletRequest request = result.getRequest();
                // Local copy of the relay state, so it can be replaced by the session's
                // instant-login target without changing the validation result.
                String relayState = result.getRelayState();
                String targetUrlInSession = (String) request.getSession().getAttribute(INSTANT_LOGIN_TARGET_URL);
                // The session target wins only when the IdP setting is on and the value is not
                // blank; it is removed so a later login does not reuse it.
                if (idpConfManager.isInstantLoginUrlInSession(samlIdpConfiguration.getId()) && StringUtils.isNotBlank(targetUrlInSession)) {
                    relayState = targetUrlInSession;
                    request.getSession().removeAttribute(INSTANT_LOGIN_TARGET_URL);
                    log.debug("Using redirect URL from web session since this is enabled in Advanced SAML settings");
                }

                // Without a JIT directory no user can be created or updated, so only anonymous
                // browsing or an error remains.
                Optional<Directory> jitDirectory = hostApp.findJitDirectory(samlIdpConfiguration.getJitDirectory());

                if (jitDirectory.isPresent()) {
                    // No existing account: it is created under the CREATE policy, otherwise
                    // anonymous browsing is tried, and the error is the last resort. createUser
                    // returns null whenever creation fails, so the principal check further down
                    // then reports the missing account.
                    if (principalEntry == null) {
                        if (samlIdpConfiguration.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE) {
                            principalEntry = createUser(jitDirectory.get(), errors, evaluationResult, null, userRecipe, username);
                        } else {
                            if (samlIdpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                                //We are just adding an authenticated anonymous session and skip JIT update etc
                                addAuthenticatedAnonymousBrowsingSession(result, username, relayState);
                                return;//Early return
                            }
                            errors.add(String.format("Account not found in %s for username %s using SAML", applicationProperties.getDisplayName(), username));
                            auditLogFacade.loginFailed(username, "SAML", "Account not found in " + applicationProperties.getDisplayName());
                        }
                    } else {
                        // Updates only touch users who already live in the JIT directory and are
                        // FOUND or INACTIVE. Even then they happen only if at least one of the
                        // name, email or activate policies asks for it.
                        if (userExistInJITDirectory(jitDirectory.get(), evaluationResult)) {
                            boolean shouldActivate = principalEntry.getUserState() == PrincipalEntry.UserState.FOUND || principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE;
                            if (shouldActivate) {
                                if (samlIdpConfiguration.getUserUpdateNamePolicy() == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME
                                        || samlIdpConfiguration.getUserUpdateEmailPolicy() == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL
                                        || samlIdpConfiguration.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE) {
                                    responseEvaluator.updateUser(evaluationResult.getUserProfile(), jitDirectory.get(),
                                            errors,
                                            userRecipe,
                                            samlIdpConfiguration.getUserUpdateNamePolicy(),
                                            samlIdpConfiguration.getUserUpdateEmailPolicy(),
                                            samlIdpConfiguration.getUserActivatePolicy(),
                                            principalEntry.getUserState(),
                                            IdpConfiguration.SSOProtocol.SAML
                                    );
                                    // After activation the entry is rebuilt as FOUND, so the login
                                    // check below treats the user as active instead of reporting
                                    // them inactive.
                                    if (samlIdpConfiguration.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE) {
                                        Principal p = principalEntry.getPrincipal().get();
                                        principalEntry = new PrincipalEntry(p, PrincipalEntry.UserState.FOUND);
                                    }
                                }
                            }
                        }
                    }

                    // Maps each SAML attribute name to its value, for looking up profile values
                    // below.
                    final io.vavr.collection.Map<String, String> rawSamlAttributes = io.vavr.collection.List.ofAll(evaluationResult.getAttributeInfos())
                            .toMap(AttributeInfo::getName, AttributeInfo::getValue);

                    // Runs only under the create, update-name or update-email policies. Each
                    // user-profile key maps to a SAML attribute name; blank names and attributes
                    // absent from the response are skipped. For example, {department -> dept} with
                    // dept=Sales in the response sets department=Sales on the user named by the
                    // evaluated username.
                    Option.of(samlIdpConfiguration)
                            .filter(idp -> idp.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE ||
                                    idp.getUserUpdateNamePolicy() == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME ||
                                    idp.getUserUpdateEmailPolicy() == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL)
                            .peek(idp -> io.vavr.collection.HashMap.ofAll(idp.getUserProfileKeyMap())
                                    .filterValues(StringUtils::isNotBlank)
                                    .mapValues(rawSamlAttributes::get)
                                    .filterValues(Option::isDefined)
                                    .mapValues(Option::get)
                                    .forEach((key, value) -> hostApp.setUserProfileValue(username, key, value))
                            );
                } else {
                    // No JIT directory: anonymous browsing, when enabled, still succeeds without
                    // any provisioning.
                    if (samlIdpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                        //We are just adding an authenticated anonymous session and skip JIT update etc
                        addAuthenticatedAnonymousBrowsingSession(result, username, relayState);
                        return;//Early return
                    }
                    errors.add(String.format("Count not create or update user %s with Just-in-time provisioning (JIT). JIT directory is not specified.", username));
                }

                // A login is attempted only when an entry with a resolved principal exists. This
                // covers both an account found during evaluation and one just created.
                if (principalEntry != null && principalEntry.getPrincipal().isPresent()) {
                    Principal principal = principalEntry.getPrincipal().get();

                    final Directory userDirectory = evaluationResult.getResolvedUserDirectory();
                    // For Crowd directories the remote SSO call is made first. If it throws, an
                    // error page for that failure alone is sent at once, and errors gathered so
                    // far are not shown.
                    if (userDirectory != null && userDirectory.getType() == DirectoryType.CROWD) {
                        try {
                            authenticateUserInCrowdSSO(principal, userDirectory);
                        } catch (OperationFailedException e) {
                            renderErrors(Collections.singletonList(String.format("Failed to authenticate user %s in remote Crowd directory", username)), result);
                            auditLogFacade.loginFailed(principal.getName(), "SAML", "Failed to authenticate user in remote Crowd directory.");
                            return;
                        }
                    }

                    // Group sync comes before the login decision, so a user whose memberships
                    // cannot be updated is never logged in.
                    boolean success = updateGroupMemberships(evaluationResult, principal, username);

                    if (!success) {
                        errors.add(String.format("Failed updating group memberships for user %s", username));
                        auditLogFacade.loginFailed(principal.getName(), "SAML", "Failed updating group memberships for user.");
                    } else {
                        // Only a FOUND user fires the authenticated event and can be logged in; an
                        // INACTIVE one drops to the error branch.
                        boolean isPrincipalFound = principalEntry.getUserState() == PrincipalEntry.UserState.FOUND;
                        if (isPrincipalFound) {
                            hostApp.publishUserAuthenticatedEvent(principalEntry.getPrincipal().get());
                        }

                        boolean canLogin = hostApp.canLogin(principal, request);

                        // Successful login: the last-IdP cookie is set, the host product session
                        // is opened, and the IdP is tied to the session for WebSudo. The IdP ID,
                        // user and session identification are stored in the session for later
                        // logout and re-authentication. Remember-me follows if enabled.
                        if (canLogin && isPrincipalFound) {
                            CookieUtil.setLastIdpAccountCookie(samlIdpConfiguration.getId(), result.getRequest(), result.getResponse());
                            hostApp.authenticateWithProduct(request, result.getResponse(), principal);
                            WebSudoServlet.setForcedAuthSessionId(request, samlIdpConfiguration.getId());
                            request.getSession(true).setAttribute("ksso.saml.idp.id", samlIdpConfiguration.getId());
                            request.getSession(true).setAttribute("ksso.saml.session.user", username);
                            result.getSessionIdentification().ifPresent(si -> {
                                String json = SessionIdentificationHelper.toJson(si);
                                request.getSession(true).setAttribute(SESSION_IDENTIFICATION_KEY, json);
                            });


                            if (kerbConfManager.isRemembermeCookieEnabled()) {
                                HttpServletResponse response = result.getResponse();
                                hostApp.setRememberMeCookie(request, response, principal.getName());
                            }

                            // A null relay state or the literal "None" sends the user to the
                            // context root. A target inside this plugin's own SP servlet path is
                            // also replaced by the root, for example
                            // /jira/plugins/servlet/no.obredor.saml/sp/x becomes /jira/. Spaces
                            // become "+" before the redirect goes through SafeRedirect.
                            if (relayState != null && !"None".equals(relayState)) {
                                if (StringUtils.startsWith(relayState, request.getContextPath() + "/plugins/servlet/no.obredor.saml/sp/")) {
                                    relayState = request.getContextPath() + "/";
                                }
                                safeRedirect.sendRedirect(relayState.replaceAll(" ", "+"), request, result.getResponse());

                            } else {
                                result.getResponse().sendRedirect(request.getContextPath() + "/");
                            }

                            auditLogFacade.loginSuccess(principal.getName(), "SAML with IdP: " + samlIdpConfiguration.getName() + ", id: " + samlIdpConfiguration.getId());

                            return;//Early return! We have been redirected.
                        } else {
                            // Both messages can appear together when a user lacks permission and
                            // is also inactive.
                            if (!canLogin) {
                                errors.add(String.format("Account %s does not have permission to use %s", username, applicationProperties.getDisplayName()));
                                auditLogFacade.loginFailed(principal.getName(), "SAML", String.format("Account does not have permission to use %s", applicationProperties.getDisplayName()));
                            }

                            if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {//We'll only get here if user has not been activated.
                                errors.add(String.format("User %s is not active", principal.getName()));
                                auditLogFacade.loginFailed(principal.getName(), "SAML", "User is not active.");
                            }
                        }
                    }
                } else {
                    // No principal at all: anonymous browsing, when enabled, still succeeds;
                    // otherwise the account error is added.
                    if (samlIdpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                        //We are just adding an authenticated anonymous session and skip JIT update etc
                        addAuthenticatedAnonymousBrowsingSession(result, username, relayState);
                        return;//Early return
                    }
                    errors.add(String.format("Principal (account) for %s not found. Unable to authenticate user", username));
                }
            }
            renderErrors(errors, result);
        }

        /**
         * Compares directory IDs, so the user counts as JIT-managed only when evaluation resolved
         * them in the JIT directory itself.
         */
        private boolean userExistInJITDirectory(Directory directory, SAMLResponseEvaluationResult evaluationResult) {
            return directory.getId().equals(evaluationResult.getResolvedUserDirectory().getId());
        }


        /**
         * The principalEntry argument is returned unchanged on every failure path; the caller
         * passes null, so failure means a null result. Creation needs a complete recipe and the
         * groups the IdP requires for creation. Only then is the user added and resolved by the
         * recipe's username and marked FOUND.
         */
        private PrincipalEntry createUser(Directory directory, List<String> errors, SAMLResponseEvaluationResult evaluationResult, PrincipalEntry principalEntry, UserRecipe userRecipe, String usernameFromIdp) {
            final String username = evaluationResult.getSearchedUsername();
            if (userRecipe != null && userRecipe.isComplete()) {

                try {
                    if (IdpConfManager.hasRequiredGroupsForCreation(samlIdpConfiguration, evaluationResult.getGroupEvaluation())) {
                        addUser(userRecipe, directory, usernameFromIdp);
                        principalEntry = new PrincipalEntry(
                                userManager.resolve(userRecipe.getUsername().getValue()),
                                PrincipalEntry.UserState.FOUND);
                    } else {
                        if (samlIdpConfiguration.isManagedGroupsRequiredForJITCreation()) {
                            errors.add("Account could not be created. User did not have any managed groups in the group assertions from " + samlIdpConfiguration.getName());
                            auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "SAML", "Account could not be created. User did not have any managed groups in the group assertions from " + samlIdpConfiguration.getName());
                        } else if (samlIdpConfiguration.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.MATCHED_GROUPS) {
                            errors.add("Account could not be created. User did not have any matched auto create groups in the group assertions from " + samlIdpConfiguration.getName());
                            auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "SAML", "Account could not be created. User did not have any matched auto create groups in the group assertions from " + samlIdpConfiguration.getName());
                        }
                    }
                } catch (Exception e) {
                    // A random correlation ID links the message shown to the user with the stack
                    // trace in the log. The message is also written to the audit log.
                    UUID uuid = UUID.randomUUID();
                    final String message = String.format("Failed creating account for SAML user %s in directory \"%s\" (Log correlation ID: %s). %s", userRecipe.getUsername().getValue(), directory.getName(), uuid, samlIdpConfiguration.getMessageIfJitDirIsAD(userRecipe, hostApp));
                    auditLogFacade.loginFailed(username, "SAML", message);
                    log.error(message, e);

                    errors.add(message);
                }
            } else if (userRecipe == null) {
                errors.add(String.format("Account cannot be created because of missing user recipe, username %s", username));
                auditLogFacade.loginFailed(username, "SAML", "Account can not be created because of missing user recipe.");
            } else {
                if (userRecipe.getName() == null) {
                    errors.add(String.format("Account cannot be created because no name attribute were included in the SAML response, username %s", username));
                    auditLogFacade.loginFailed(username, "SAML", "Account can not be created because configured name attribute was not included in the SAML response.");

                }
                if (userRecipe.getEmail() == null) {
                    errors.add(String.format("Account cannot be created because no email attribute was included in the SAML response, username %s", username));
                    auditLogFacade.loginFailed(username, "SAML", "Account can not be created because configured email attribute was not included in the SAML response.");
                }
            }
            return principalEntry;
        }

        /**
         * Looks up the current configuration by ID instead of using this adapter's snapshot. A
         * non-blank single-logout return URL wins; otherwise the host's logout-confirmed page is
         * shown.
         */
        @Override
        public void logoutSuccess(SamlLogoutValidationResult result) throws IOException {

            HttpServletResponse res = result.getResponse();
            HttpServletRequest req = result.getRequest();
            String id = getIdentityProviderId();
            SamlIdpConfiguration cfg = idpConfManager.getSamlIdpById(id);
            String returnUrl = cfg.getSingleLogoutReturnURL();
            if (StringUtils.isNotBlank(returnUrl)) {
                res.sendRedirect(returnUrl);
            } else {
                logoutAppHelper.dispatchToLogoutConfirmed(req, res, id);
            }

        }

        @Override
        public void invalidateSession(HttpServletRequest req, HttpServletResponse res) {
            hostApp.invalidateSession(res, req);
        }

        @Override
        public void logoutFailed(SamlLogoutValidationResult result) throws IOException {
            HttpServletResponse resp = result.getResponse();

            // Each failed result is logged at debug level with its type and the keys of its model,
            // not the values.
            result.getResults().forEach(r -> {
                final String typeName = r.getType().name();
                log.debug("logoutFailed: {} => {}", typeName, String.join(",", r.getModel().keySet()));
            });
            renderLogoutErrors(result, resp);
        }

        /**
         * Hands the request to the host app, which opens a session that is authenticated but not
         * tied to an account. A null username is shown as "[anonymous]" in the log and the audit
         * entry.
         */
        private void addAuthenticatedAnonymousBrowsingSession(SamlResponseValidationResult result, String username, String targetUrl) throws IOException {
            hostApp.addAuthenticatedAnonymousBrowsingSession(username, samlIdpConfiguration, result.getRequest(), result.getResponse(), targetUrl);
            log.debug("Added authenticated anonymous browsing session after verified SAML login for: " + Option.of(username).getOrElse("[anonymous]"));
            auditLogFacade.loginSuccess(Option.of(username).getOrElse("[anonymous]"), "Authenticated anonymous browsing SAML with IdP: " + samlIdpConfiguration.getName() + ", id: " + samlIdpConfiguration.getId());
        }

        /**
         * Adds the user with the normalized username and the default groups filtered by the
         * username from the IdP. An already existing user is only logged as a warning, so
         * createUser still goes on to resolve that existing account.
         */
        private void addUser(UserRecipe userRecipe, Directory dir, String usernameFromIdp) {
            try {
                hostApp.addUser(dir,
                        hostApp.normalizeUsername(userRecipe.getUsername().getValue()),
                        userRecipe.getName().getValue(),
                        userRecipe.getEmail().getValue(),
                        samlIdpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp),
                        true);
            } catch (UserAlreadyExistsException e) {
                log.warn("Was unable to create user {} with just-in-time provisioning because the user already exist locally. Make sure your user directores are synchronized. ", hostApp.normalizeUsername(userRecipe.getUsername().getValue()));
            }
        }

        /**
         * Called only after the principal is known. When all incoming groups are to be created, a
         * true result from syncUserIdpGroups makes this report failure at once. Otherwise managed
         * groups are set, and only if that returns true are default groups applied, with that
         * result returned.
         */
        boolean updateGroupMemberships(SAMLResponseEvaluationResult evaluationResult, Principal principal, String usernameFromIdp) {

            GroupEvaluation groupEvaluation = evaluationResult.getGroupEvaluation();


            if (samlIdpConfiguration.isCreateAllIncomingGroups()
                    && groupEvaluation.syncUserIdpGroups(hostApp,
                    principal, samlIdpConfiguration.isRemoveNonIdpGroupsFromUser(),
                    samlIdpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp))) {
                return false;
            }
            Set<String> defaultGroupsForUser = samlIdpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp);
            if (groupEvaluation.setManagedGroups(hostApp,
                    principal,
                    defaultGroupsForUser)) {
                return groupEvaluation.setDefaultGroups(hostApp,
                        principal,
                        defaultGroupsForUser);
            } else {
                return false;
            }
        }

        /**
         * Returns 30000 ms, that is 30 seconds.
         */
        public int getIssueInstantLifeTimeMs() {
            return 30000;
        }

        @Override
        public boolean isForceAuthn(HttpServletRequest request) {
            log.debug("WebSudo isForceAuthn queryString: {}", request.getQueryString());
            return (isTest(request) && request.getParameter("force") != null) ||
                    StringUtils.contains(request.getQueryString(), "ForceAuthn=true");
        }

        /**
         * Logout requests never carry a relay state.
         */
        public String getRelayState(HttpServletRequest request, LogoutRequest logoutRequest) {
            return null;
        }

        /**
         * An explicit target wins and is escaped so it survives as relay state: "/a b~c" becomes
         * "/a%20b%7Ec". A test login without a target records the started test and returns "test",
         * which isTest(result) recognises on the way back. Each such call records the test again.
         * Any other request has no relay state.
         */
        public String getRelayState(HttpServletRequest request, AuthnRequest authnRequest) {
            String target = request.getParameter("target");
            if (target != null) {
                target = target.replaceAll(" ", "%20");
                return target.replaceAll("~", "%7E");
            } else {
                if (isTest(request)) {
                    try {
                        String authnRequestFormatted = XmlUtils.formatXml(XMLObjectSupport.marshall(authnRequest));
                        idpConfManager.recordTestStarted(samlIdpConfiguration.getId(), authnRequest.getID(), authnRequestFormatted, kerbConfManager.getRemoteIpAddress(request));
                        return "test";
                    } catch (MarshallingException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    return null;
                }
            }
        }

        public boolean isEncryptedAssertionsRequired() {
            return samlIdpConfiguration.isEncryptedAssertionsRequired();
        }

        public boolean isSingleLogoutEnabled() {
            return samlIdpConfiguration.isSingleLogoutEnabled();
        }

        public String getIdpSingleLogoutServiceURL() {
            return samlIdpConfiguration.getSingleLogoutServiceURL();
        }

        /**
         * A response belongs to a test exactly when its relay state is the literal "test" set by
         * getRelayState.
         */
        private boolean isTest(SamlResponseValidationResult result) {
            return "test".equals(result.getRelayState());
        }

        private boolean isTest(HttpServletRequest request) {
            return TestUtils.isTest(request);
        }
    }
}
