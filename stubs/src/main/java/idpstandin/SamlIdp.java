// Stand-in for outside identity-provider servers (SAML IdP, OpenID Connect provider, Azure AD Graph API), for local runs and tests.
package idpstandin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusMessage;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

/**
 * SAML 2.0 identity provider under /saml. {@code sso} takes an AuthnRequest (redirect or POST
 * binding), shows a login form and posts a Response with a signed assertion to the request's
 * AssertionConsumerServiceURL (with {@code breakSignature=true} the NameID is altered after signing);
 * cancelling posts a Responder/AuthnFailed Response. {@code slo} answers a LogoutRequest with a
 * signed Success LogoutResponse in the request's binding. The logout location is the ACS URL that
 * the requester's AuthnRequests named (or its issuer name), with a trailing {@code /login}
 * replaced by {@code /logout}, the layout of the plug-in's SAML endpoint.
 */
class SamlIdp extends HttpServlet {

    private static final int VALIDITY_SECONDS = 300;
    private static final char[] KEYSTORE_PASSWORD = "idpstandin".toCharArray();

    private final IdpStandIn idp;
    private final BasicX509Credential credential;
    private final Map<String, String> acsByRequester = new ConcurrentHashMap<>();

    SamlIdp(IdpStandIn idp, BasicX509Credential credential) {
        this.idp = idp;
        this.credential = credential;
    }

    /** The signing key and self-signed certificate from the PKCS#12 file, made and stored there first if absent. */
    static BasicX509Credential loadOrCreateCredential(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, KEYSTORE_PASSWORD);
            }
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=IdP stand-in");
            Date notBefore = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
            Date notAfter = new Date(notBefore.getTime() + 10 * 365 * 24 * 3600 * 1000L);
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()), notBefore, notAfter, name, pair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            store.load(null, null);
            store.setKeyEntry("signing", pair.getPrivate(), KEYSTORE_PASSWORD, new Certificate[]{certificate});
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, KEYSTORE_PASSWORD);
            } catch (IOException e) {
                System.err.println("Could not keep the SAML signing key in " + file + " (" + e + "); it lasts until this process ends");
            }
        }
        return new BasicX509Credential((X509Certificate) store.getCertificate("signing"), (PrivateKey) store.getKey("signing", KEYSTORE_PASSWORD));
    }

    private String issuer() {
        return idp.baseUrl + "/saml";
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp, true);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handle(req, resp, false);
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp, boolean redirectBinding) throws IOException {
        String path = String.valueOf(req.getPathInfo());
        try {
            if (path.equals("/certificate")) {
                resp.setContentType("text/plain;charset=UTF-8");
                resp.getWriter().write(Base64.getEncoder().encodeToString(credential.getEntityCertificate().getEncoded()));
            } else if (path.equals("/sso") && req.getParameter("SAMLRequest") != null) {
                AuthnRequest request = (AuthnRequest) parse(req.getParameter("SAMLRequest"), redirectBinding);
                if (request.getAssertionConsumerServiceURL() == null) {
                    IdpStandIn.html(resp, 400, "SAML error", "<h1>The AuthnRequest names no AssertionConsumerServiceURL</h1>");
                } else if (redirectBinding || (req.getParameter("username") == null && req.getParameter("cancel") == null)) {
                    showForm(req, resp, request, null);
                } else {
                    login(req, resp, request);
                }
            } else if (path.equals("/slo") && req.getParameter("SAMLRequest") != null) {
                logout(req, resp, (LogoutRequest) parse(req.getParameter("SAMLRequest"), redirectBinding), redirectBinding);
            } else {
                resp.sendError(404);
            }
        } catch (ClassCastException e) {
            IdpStandIn.html(resp, 400, "SAML error", "<h1>Unexpected SAML message type</h1>");
        } catch (Exception e) {
            IdpStandIn.html(resp, 400, "SAML error", "<h1>Invalid SAML message</h1><pre>" + IdpStandIn.esc(e.toString()) + "</pre>");
        }
    }

    private void showForm(HttpServletRequest req, HttpServletResponse resp, AuthnRequest request, String error) throws Exception {
        Map<String, String> hidden = new LinkedHashMap<>();
        hidden.put("SAMLRequest", Base64.getEncoder().encodeToString(SerializeSupport.nodeToString(marshall(request)).getBytes(StandardCharsets.UTF_8)));
        hidden.put("RelayState", req.getParameter("RelayState"));
        IdpStandIn.loginForm(resp, issuer() + "/sso", "Log in to " + requester(request), error, hidden, true);
    }

    private static String requester(RequestAbstractType request) {
        return request.getIssuer() != null ? request.getIssuer().getValue() : null;
    }

    private void login(HttpServletRequest req, HttpServletResponse resp, AuthnRequest request) throws Exception {
        // The AssertionConsumerServiceURL is used as the request states it. There is no list of
        // known service providers to check it against, whereas an identity provider under the SAML
        // Web Browser SSO profile accepts only a location it holds for that requester.
        String acs = request.getAssertionConsumerServiceURL();
        String audience = requester(request) != null ? requester(request) : acs;
        // This map lives only in memory. After a restart, a LogoutRequest from a requester that
        // has not logged in again falls back to its issuer name as the location. An identity
        // provider would take the single-logout location from the requester's metadata instead.
        acsByRequester.put(audience, acs);
        DateTime now = new DateTime();
        Response response = statusResponse(Response.DEFAULT_ELEMENT_NAME, request.getID(), acs, now);
        Element dom;
        if (req.getParameter("cancel") != null) {
            setStatus(response, StatusCode.RESPONDER, StatusCode.AUTHN_FAILED, "The user cancelled the login");
            dom = marshall(response);
        } else {
            JSONObject user = idp.authenticate(req.getParameter("username"), req.getParameter("password"));
            if (user == null) {
                showForm(req, resp, request, "Invalid username or password");
                return;
            }
            setStatus(response, StatusCode.SUCCESS, null, null);
            Assertion assertion = assertion(user, request.getID(), acs, audience, now);
            response.getAssertions().add(assertion);
            dom = sign(assertion, response);
            if ("true".equals(req.getParameter("breakSignature"))) {
                dom.getElementsByTagNameNS(SAMLConstants.SAML20_NS, NameID.DEFAULT_ELEMENT_LOCAL_NAME).item(0).setTextContent(user.getString("name") + "-altered");
            }
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("SAMLResponse", Base64.getEncoder().encodeToString(SerializeSupport.nodeToString(dom).getBytes(StandardCharsets.UTF_8)));
        fields.put("RelayState", req.getParameter("RelayState"));
        IdpStandIn.autoPost(resp, acs, fields);
    }

    private Assertion assertion(JSONObject user, String inResponseTo, String acs, String audience, DateTime now) {
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + idp.newId());
        assertion.setIssueInstant(now);
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssuer(issuerElement());

        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setFormat(NameIDType.UNSPECIFIED);
        nameId.setValue(user.getString("name"));
        SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        confirmationData.setInResponseTo(inResponseTo);
        confirmationData.setRecipient(acs);
        confirmationData.setNotOnOrAfter(now.plusSeconds(VALIDITY_SECONDS));
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(confirmationData);
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);

        Audience audienceElement = build(Audience.DEFAULT_ELEMENT_NAME);
        audienceElement.setAudienceURI(audience);
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        restriction.getAudiences().add(audienceElement);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minusSeconds(60));
        conditions.setNotOnOrAfter(now.plusSeconds(VALIDITY_SECONDS));
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);

        AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
        AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        context.setAuthnContextClassRef(classRef);
        AuthnStatement authnStatement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authnStatement.setAuthnInstant(now);
        authnStatement.setSessionIndex("_" + idp.newId());
        authnStatement.setAuthnContext(context);
        assertion.getAuthnStatements().add(authnStatement);

        AttributeStatement attributes = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        if (user.has("email")) {
            attributes.getAttributes().add(attribute("email", List.of(user.getString("email"))));
        }
        attributes.getAttributes().add(attribute("displayName", List.of(user.optString("displayName", user.getString("name")))));
        attributes.getAttributes().add(attribute("groups", IdpStandIn.groups(user)));
        JSONObject extra = user.optJSONObject("attributes");
        if (extra != null) {
            for (String key : extra.keySet()) {
                Object value = extra.get(key);
                attributes.getAttributes().add(attribute(key, value instanceof JSONArray
                        ? ((JSONArray) value).toList() : List.of(value)));
            }
        }
        assertion.getAttributeStatements().add(attributes);
        return assertion;
    }

    private Attribute attribute(String name, List<?> values) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        attribute.setNameFormat(Attribute.BASIC);
        for (Object value : values) {
            XSString xmlValue = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                    .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            xmlValue.setValue(String.valueOf(value));
            attribute.getAttributeValues().add(xmlValue);
        }
        return attribute;
    }

    private void logout(HttpServletRequest req, HttpServletResponse resp, LogoutRequest request, boolean redirectBinding) throws Exception {
        String requester = requester(request);
        String location = acsByRequester.getOrDefault(requester, requester);
        if (location == null || !location.startsWith("http")) {
            IdpStandIn.html(resp, 400, "SAML error", "<h1>No single-logout location known for " + IdpStandIn.esc(requester) + "</h1>");
            return;
        }
        if (location.endsWith("/login")) {
            location = location.substring(0, location.length() - "/login".length()) + "/logout";
        }
        // Success is answered without looking at the NameID or session index of the LogoutRequest,
        // and no other service provider is told of the logout, since no sessions are kept. An
        // identity provider doing single logout would end the session and pass the logout on to
        // the other service providers first.
        LogoutResponse response = statusResponse(LogoutResponse.DEFAULT_ELEMENT_NAME, request.getID(), location, new DateTime());
        setStatus(response, StatusCode.SUCCESS, null, null);
        String relayState = req.getParameter("RelayState");
        if (redirectBinding) {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
                out.write(SerializeSupport.nodeToString(marshall(response)).getBytes(StandardCharsets.UTF_8));
            }
            String query = "SAMLResponse=" + IdpStandIn.enc(Base64.getEncoder().encodeToString(deflated.toByteArray()))
                    + (relayState == null ? "" : "&RelayState=" + IdpStandIn.enc(relayState))
                    + "&SigAlg=" + IdpStandIn.enc(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
            java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
            signer.initSign(credential.getPrivateKey());
            signer.update(query.getBytes(StandardCharsets.UTF_8));
            query += "&Signature=" + IdpStandIn.enc(Base64.getEncoder().encodeToString(signer.sign()));
            resp.sendRedirect(location + (location.contains("?") ? "&" : "?") + query);
        } else {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("SAMLResponse", Base64.getEncoder().encodeToString(SerializeSupport.nodeToString(sign(response, response)).getBytes(StandardCharsets.UTF_8)));
            fields.put("RelayState", relayState);
            IdpStandIn.autoPost(resp, location, fields);
        }
    }

    private <T extends StatusResponseType> T statusResponse(QName name, String inResponseTo, String destination, DateTime now) {
        T response = build(name);
        response.setID("_" + idp.newId());
        response.setIssueInstant(now);
        response.setVersion(SAMLVersion.VERSION_20);
        response.setInResponseTo(inResponseTo);
        response.setDestination(destination);
        response.setIssuer(issuerElement());
        return response;
    }

    private static void setStatus(StatusResponseType response, String code, String secondLevelCode, String message) {
        StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(code);
        if (secondLevelCode != null) {
            StatusCode secondLevel = build(StatusCode.DEFAULT_ELEMENT_NAME);
            secondLevel.setValue(secondLevelCode);
            statusCode.setStatusCode(secondLevel);
        }
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(statusCode);
        if (message != null) {
            StatusMessage statusMessage = build(StatusMessage.DEFAULT_ELEMENT_NAME);
            statusMessage.setMessage(message);
            status.setStatusMessage(statusMessage);
        }
        response.setStatus(status);
    }

    private Issuer issuerElement() {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(issuer());
        return issuer;
    }

    /** Signs {@code signed} (enveloped, RSA-SHA256, certificate in the KeyInfo) inside {@code root}; answers root's DOM. */
    private Element sign(SignableSAMLObject signed, XMLObject root) throws Exception {
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        X509KeyInfoGeneratorFactory keyInfoFactory = new X509KeyInfoGeneratorFactory();
        keyInfoFactory.setEmitEntityCertificate(true);
        signature.setKeyInfo(keyInfoFactory.newInstance().generate(credential));
        signed.setSignature(signature);
        Element dom = marshall(root);
        Signer.signObject(signature);
        return dom;
    }

    private static XMLObject parse(String encoded, boolean deflated) throws Exception {
        byte[] bytes = Base64.getMimeDecoder().decode(encoded);
        if (deflated) {
            try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true))) {
                bytes = in.readAllBytes();
            }
        }
        Element element = XMLObjectProviderRegistrySupport.getParserPool().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
        return XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    private static Element marshall(XMLObject object) throws Exception {
        return XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(object).marshall(object);
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(QName name) {
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(name).buildObject(name);
    }
}
