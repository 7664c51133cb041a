/*
 * Dispatches requests by identity provider id and action, then drives a SAML exchange through that
 * provider's ServiceProviderSpi. The SPI supplies ids, URLs, the signing credential, caches and
 * the success and failure handlers. Before send signs an outgoing AuthnRequest or LogoutRequest
 * for the Redirect or POST binding, its id goes into the authn state cache. Incoming Response,
 * LogoutResponse and LogoutRequest messages are decoded by unmarshall and checked by
 * SamlResponseValidator against the replay cache and that same state cache. Unknown, disabled or
 * wrongly shaped paths are answered 404 before ensureKeysExist runs.
 */
package org.obredor.atlaskerb.saml.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.util.Optional;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogin;
import org.obredor.atlaskerb.identityproviders.oidc.OidcDataCache;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.ServiceProviderFactory;
import org.obredor.atlaskerb.saml.util.XmlUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.samllib.spi.AuthnState;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlLogoutValidationResult;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.obredor.samllib.validation.SamlResponseValidator;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.X509Credential;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SAML endpoint of one identity provider, /no.obredor.saml/sp/&lt;id&gt;/login|usertest|logout|metadata.xml.
 * GET login (usertest: a test login) sends an AuthnRequest, POST login is the assertion consumer,
 * logout sends a LogoutRequest or takes the provider's logout message, metadata.xml describes this
 * service provider. For an OIDC provider only usertest is served: it starts a test login.
 */
public class ServiceProviderServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(ServiceProviderServlet.class);
    /**
     * Prefix removed from the path info; what follows it is the provider id and the action.
     */
    private static final String PATH = "/no.obredor.saml/sp/";
    /**
     * RSA with SHA-256, used both for the enveloped POST signature and as SigAlg in the redirect
     * query.
     */
    private static final String SIG_ALG = SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256;
    private final IdpConfManager idpConfManager;
    private final ServiceProviderFactory serviceProviderFactory;
    private final ApplicationProperties applicationProperties;
    private final OidcDataCache oidcDataCache;
    private final OidcLibWrapper oidcLibWrapper;

    @Inject
    public ServiceProviderServlet(IdpConfManager idpConfManager, ServiceProviderFactory serviceProviderFactory,
                                  @ComponentImport ApplicationProperties applicationProperties,
                                  OidcDataCache oidcDataCache, OidcLibWrapper oidcLibWrapper) {
        this.idpConfManager = idpConfManager;
        this.serviceProviderFactory = serviceProviderFactory;
        this.applicationProperties = applicationProperties;
        this.oidcDataCache = oidcDataCache;
        this.oidcLibWrapper = oidcLibWrapper;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Example: path info /no.obredor.saml/sp/abc/login splits into [abc, login]. One extra
        // segment makes the length 3, and the request is answered 404 below.
        final String[] idAndAction = StringUtils.substringAfter(req.getPathInfo(), PATH).split("/");
        final IdpConfiguration idp = idpConfManager.getIdentityProviderById(idAndAction[0]);
        final boolean get = "GET".equals(req.getMethod());
        // Only a GET of usertest on an enabled OIDC provider is served. Any other OIDC request
        // fails the SamlIdpConfiguration check below and gets 404.
        if (idp instanceof OidcIdpConfiguration && idp.isEnabled() && idAndAction.length == 2 && "usertest".equals(idAndAction[1]) && get) {
            startOidcTest((OidcIdpConfiguration) idp, resp);
            return;
        }
        // An unknown id also ends here, because a null provider fails instanceof.
        if (!(idp instanceof SamlIdpConfiguration) || !idp.isEnabled() || idAndAction.length != 2) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The service provider's key signs requests and decrypts assertions; a provider that no
        // admin added through IdpConfManager.addIdpConfiguration has none yet.
        idpConfManager.ensureKeysExist(req.getServerName());
        final SamlIdpConfiguration saml = (SamlIdpConfiguration) idp;
        final ServiceProviderSpi spi = serviceProviderFactory.getInstance(saml);
        // Order matters: GET login starts a login, and any other method carrying SAMLResponse is
        // the assertion consumer. A non-GET login without SAMLResponse falls through to the 400 at
        // the end.
        if ("login".equals(idAndAction[1]) && get) {
            sendAuthnRequest(req, resp, spi, saml.isUsePostBinding());
        } else if ("login".equals(idAndAction[1]) && req.getParameter("SAMLResponse") != null) {
            consumeResponse(req, resp, spi);
        } else if ("usertest".equals(idAndAction[1]) && get) {
            // A test login is a login with the "test" parameter (TestUtils.isTest).
            resp.sendRedirect("login?test" + (req.getQueryString() == null ? "" : "&" + req.getQueryString()));
        } else if ("logout".equals(idAndAction[1])) {
            // Logout accepts every method; get tells it whether incoming messages use the deflated
            // Redirect encoding.
            logout(req, resp, spi, saml.isUsePostBinding(), get);
        } else if ("metadata.xml".equals(idAndAction[1]) && get) {
            sendMetadata(req, resp, spi);
        } else {
            // Unknown actions, or known ones with the wrong method, get 404 for GET and 400 for
            // anything else.
            resp.sendError(get ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * Starts a test login as the admin pages' login test does; the callback records it and
     * sends the user on as TestUtils sends a non-admin.
     */
    private void startOidcTest(OidcIdpConfiguration idp, HttpServletResponse resp) throws IOException {
        // The callback URL comes from ResumeOidcLoginServlet, which resumes the login once the
        // provider answers.
        final InitiateOidcLogin.OidcLoginResult result = InitiateOidcLogin.run(idp, idpConfManager,
                ResumeOidcLoginServlet.getCallbackUrl(applicationProperties), null, null, oidcDataCache, null, oidcLibWrapper, true);
        if (result.isSuccess()) {
            resp.sendRedirect(result.getAuthorizationUrl());
        } else {
            // Any failure to start is reported as 502 with a fixed message.
            resp.sendError(HttpServletResponse.SC_BAD_GATEWAY, "The login could not start at the identity provider");
        }
    }

    /**
     * The SAML 2.0 metadata an admin hands to the identity provider: entity id, assertion consumer
     * service (HTTP-POST), single logout service (HTTP-Redirect) and the service provider's certificate.
     */
    private static void sendMetadata(HttpServletRequest req, HttpServletResponse resp, ServiceProviderSpi spi) throws IOException {
        final EntityDescriptor entity = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        // The entity id is the same issuer name that buildLogoutRequest puts into this service
        // provider's own messages.
        entity.setEntityID(spi.getIssuerName(req));
        final SPSSODescriptor sp = build(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        sp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        // Declares signed AuthnRequests, which matches send always signing outgoing messages.
        sp.setAuthnRequestsSigned(true);
        final KeyDescriptor key = build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        final KeyInfo keyInfo = build(KeyInfo.DEFAULT_ELEMENT_NAME);
        final SingleLogoutService logout = build(SingleLogoutService.DEFAULT_ELEMENT_NAME);
        logout.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        logout.setLocation(spi.getLogoutLocation(req));
        final AssertionConsumerService acs = build(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        acs.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        acs.setLocation(spi.getACSLocation(req));
        // The only assertion consumer service, so it is both index 0 and the default.
        acs.setIndex(0);
        acs.setIsDefault(true);
        try {
            // The certificate of the signing credential is published, so the provider can check
            // this servlet's signatures with it.
            KeyInfoSupport.addCertificate(keyInfo, ((X509Credential) spi.getSigningCredential()).getEntityCertificate());
            key.setKeyInfo(keyInfo);
            // The descriptor tree is finished before it is marshalled, and nothing is written to
            // the response if the certificate or marshalling fails.
            sp.getKeyDescriptors().add(key);
            sp.getSingleLogoutServices().add(logout);
            sp.getAssertionConsumerServices().add(acs);
            entity.getRoleDescriptors().add(sp);
            final String xml = XmlUtils.serializeXml(XMLObjectSupport.marshall(entity));
            resp.setContentType("application/samlmetadata+xml");
            resp.setCharacterEncoding("UTF-8");
            resp.getWriter().write(xml);
        } catch (CertificateEncodingException | MarshallingException e) {
            // Checked failures become unchecked, so the request ends with a server error rather
            // than partial metadata.
            throw new IllegalStateException("Could not write the service provider's metadata", e);
        }
    }

    private void sendAuthnRequest(HttpServletRequest req, HttpServletResponse resp, ServiceProviderSpi spi, boolean post) throws IOException {
        final AuthnRequest authnRequest = spi.buildAuthnRequest(req);
        final String relayState = spi.getRelayState(req, authnRequest);
        // Stored before the redirect, so the id is already in the authn state cache when the
        // provider's answer comes back to POST login.
        spi.getAuthnStateCache(req).put(authnRequest.getID(), new AuthnState());
        send(authnRequest, "SAMLRequest", relayState, spi.getIdpDestination(req), spi.getSigningCredential(), post, resp);
    }

    private void consumeResponse(HttpServletRequest req, HttpServletResponse resp, ServiceProviderSpi spi) throws IOException {
        // The assertion consumer only takes HTTP-POST, whose messages are base64 but not deflated,
        // hence false.
        final Response response = unmarshall(req.getParameter("SAMLResponse"), false, Response.class, resp);
        if (response == null) {
            return;
        }
        // The validator receives this result object; isValid afterwards decides which SPI handler
        // runs, with now as the validation instant.
        final SamlResponseValidationResult result = new SamlResponseValidationResult(req, resp, spi, DateTime.now());
        new SamlResponseValidator(spi.getReplayCache(), spi.getAuthnStateCache(req), spi).validate(response, result);
        if (result.isValid()) {
            spi.responseValidationSucceded(result);
        } else {
            spi.responseValidationFailed(result);
        }
    }

    /**
     * Without a logout message from the provider, a SAML session of a provider with single logout
     * goes to the provider first; any other session ends here at once.
     */
    private void logout(HttpServletRequest req, HttpServletResponse resp, ServiceProviderSpi spi, boolean post, boolean get) throws IOException {
        final SamlLogoutValidationResult result = new SamlLogoutValidationResult(req, resp, spi, DateTime.now());
        final SamlResponseValidator validator = new SamlResponseValidator(spi.getReplayCache(), spi.getAuthnStateCache(req), spi);
        final Optional<SAMLSessionIdentification> session = spi.getSessionIdentification(req);
        // A SAMLResponse answers a LogoutRequest sent earlier, while a SAMLRequest is a logout
        // started by the provider. Both are checked before this servlet considers starting one
        // itself.
        if (req.getParameter("SAMLResponse") != null) {
            // A GET carries the Redirect binding's deflated message; a POST carries plain base64.
            final LogoutResponse logoutResponse = unmarshall(req.getParameter("SAMLResponse"), get, LogoutResponse.class, resp);
            if (logoutResponse == null) {
                return;
            }
            validator.validate(logoutResponse, result);
        } else if (req.getParameter("SAMLRequest") != null) {
            final LogoutRequest logoutRequest = unmarshall(req.getParameter("SAMLRequest"), get, LogoutRequest.class, resp);
            if (logoutRequest == null) {
                return;
            }
            validator.validate(logoutRequest, result);
        } else if (spi.isSingleLogoutEnabled() && StringUtils.isNotBlank(spi.getIdpSingleLogoutServiceURL()) && session.isPresent()) {
            final LogoutRequest logoutRequest = buildLogoutRequest(req, spi, session.get());
            // The LogoutRequest id is tracked like an AuthnRequest's, so the provider's
            // LogoutResponse can be matched against it.
            spi.getAuthnStateCache(req).put(logoutRequest.getID(), new AuthnState());
            send(logoutRequest, "SAMLRequest", spi.getRelayState(req, logoutRequest), spi.getIdpSingleLogoutServiceURL(), spi.getSigningCredential(), post, resp);
            // Returns before any session is invalidated; the local session ends only when the
            // provider's answer comes back through the SAMLResponse branch above.
            return;
        }
        // The local session is invalidated only on a valid result; a failure leaves it in place
        // and hands over to logoutFailed.
        if (result.isValid()) {
            spi.invalidateSession(req, resp);
            spi.logoutSuccess(result);
        } else {
            spi.logoutFailed(result);
        }
    }

    private static LogoutRequest buildLogoutRequest(HttpServletRequest req, ServiceProviderSpi spi, SAMLSessionIdentification session) {
        final LogoutRequest logoutRequest = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        // A fresh id from the SPI, which logout then stores in the authn state cache.
        logoutRequest.setID(spi.nextSamlRequestId());
        logoutRequest.setIssueInstant(DateTime.now());
        // Destination is the same URL that logout sends the message to.
        logoutRequest.setDestination(spi.getIdpSingleLogoutServiceURL());
        final Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(spi.getIssuerName(req));
        logoutRequest.setIssuer(issuer);
        final NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        // NameID value and format come from the stored session, so the provider can identify the
        // session to end.
        nameId.setValue(session.getNameId());
        nameId.setFormat(session.getNameIdFormat());
        logoutRequest.setNameID(nameId);
        // SessionIndex is optional and is added only when the session recorded one.
        if (session.getSessionIndex() != null) {
            final SessionIndex sessionIndex = build(SessionIndex.DEFAULT_ELEMENT_NAME);
            sessionIndex.setSessionIndex(session.getSessionIndex());
            logoutRequest.getSessionIndexes().add(sessionIndex);
        }
        return logoutRequest;
    }

    /**
     * HTTP-Redirect binding: the deflated message with a signature of the query string. HTTP-POST
     * binding: the message with an enveloped XML signature in a form that posts itself.
     */
    private static void send(SignableSAMLObject message, String parameter, String relayState, String destination,
                             Credential credential, boolean post, HttpServletResponse resp) throws IOException {
        try {
            if (post) {
                // The signature is attached first, marshall then builds the DOM it covers, and
                // signObject computes the value over that DOM. signObject needs that DOM, so the
                // order cannot change.
                final Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
                signature.setSigningCredential(credential);
                signature.setSignatureAlgorithm(SIG_ALG);
                signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
                message.setSignature(signature);
                XMLObjectSupport.marshall(message);
                Signer.signObject(signature);
                // Serialized only after signing, so the output includes the signature value.
                final String signed = XmlUtils.serializeXml(message.getDOM());
                resp.setContentType("text/html;charset=UTF-8");
                resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
                // The form submits itself on load; the noscript button lets users without
                // JavaScript continue. The destination is HTML-escaped because it goes into an
                // attribute.
                resp.getWriter().write("<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                        + StringEscapeUtils.escapeHtml4(destination) + "\">"
                        + hidden(parameter, Base64.encodeBase64String(signed.getBytes(StandardCharsets.UTF_8)))
                        + (relayState == null ? "" : hidden("RelayState", relayState))
                        + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>");
            } else {
                final ByteArrayOutputStream deflated = new ByteArrayOutputStream();
                // nowrap true writes raw DEFLATE data with no zlib header or checksum, the format
                // the Redirect binding uses. Leaving the try block closes the stream, finishing
                // the data before toByteArray reads it.
                try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
                    out.write(XmlUtils.serializeXml(XMLObjectSupport.marshall(message)).getBytes(StandardCharsets.UTF_8));
                }
                // The signed string is SAMLRequest, then RelayState if any, then SigAlg, in that
                // order and already URL-encoded. The receiver has to rebuild exactly these bytes
                // to verify the signature.
                String query = parameter + "=" + HttpUrlUtils.urlEncode(Base64.encodeBase64String(deflated.toByteArray()))
                        + (relayState == null ? "" : "&RelayState=" + HttpUrlUtils.urlEncode(relayState))
                        + "&SigAlg=" + HttpUrlUtils.urlEncode(SIG_ALG);
                final byte[] signature = XMLSigningUtil.signWithURI(credential, SIG_ALG, query.getBytes(StandardCharsets.UTF_8));
                // Signature is appended after signing and so is not part of the signed bytes.
                query += "&Signature=" + HttpUrlUtils.urlEncode(Base64.encodeBase64String(signature));
                // Joins with & when the destination URL already has a query string.
                resp.sendRedirect(destination + (destination.contains("?") ? "&" : "?") + query);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not sign the SAML message for " + destination, e);
        }
    }

    /**
     * The value is HTML-escaped; the names passed in here are the fixed strings SAMLRequest and
     * RelayState.
     */
    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + StringEscapeUtils.escapeHtml4(value) + "\">";
    }

    /**
     * The message of a SAMLRequest or SAMLResponse parameter, deflated in the redirect binding,
     * with its DOM kept so its signature can be verified; null, after answering 400, when it is
     * unreadable or of another type.
     */
    private static <T extends XMLObject> T unmarshall(String encoded, boolean deflated, Class<T> type, HttpServletResponse resp) throws IOException {
        // Inflating, parsing and the type check all run inside the try below, so any of them
        // failing ends in the same 400.
        InputStream in = new ByteArrayInputStream(Base64.decodeBase64(encoded));
        if (deflated) {
            in = new InflaterInputStream(in, new Inflater(true));
        }
        try {
            // type.cast throws when the message is of another SAML type, which is caught below
            // like a parse error.
            return type.cast(XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(), in));
        } catch (Exception e) {
            log.warn("Unreadable SAML message, expected {}: {}", type.getSimpleName(), e.toString());
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unreadable SAML message");
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(QName name) {
        // Unchecked cast; if the caller's target type does not match the object built for the
        // name, the assignment fails with ClassCastException.
        return (T) XMLObjectSupport.buildXMLObject(name);
    }
}
