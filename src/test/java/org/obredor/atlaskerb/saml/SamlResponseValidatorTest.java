/*
 * Builds SAML responses as text and signs them with OpenSAML, then checks them two ways: directly
 * through SamlResponseValidator, using the service provider from spi(), and posted through a
 * Browser to the assertion consumer URL of an AuthnRequest the endpoint really sent. IDP's
 * certificate is installed on provider idp1, while STRANGER is a second key pair the host does not
 * know. For direct validation, response() first registers its request id in the service provider's
 * authentication state cache, so that InResponseTo matches. Results are compared as lists of
 * ResultType, where an empty list means the response passed.
 */
package org.obredor.atlaskerb.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import examplehost.HostRule;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.ClassRule;
import org.junit.Test;
import org.obredor.atlaskerb.saml.servlet.Browser;
import org.obredor.samllib.spi.AuthnState;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.tools.SamlKeyGenerator;
import org.obredor.samllib.validation.ResultType;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.obredor.samllib.validation.SamlResponseValidator;
import org.obredor.samllib.validation.ValidationResult;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * SAML responses built here and signed with the provider's key: checked by SamlResponseValidator
 * through the plug-in's service provider, and posted to its assertion consumer. The app is unpaid,
 * so a posted response that passes ends on the licence error.
 */
public class SamlResponseValidatorTest {
    /**
     * Each call makes a new key pair with its own certificate, so IDP and STRANGER differ.
     */
    private static final Credential IDP = credential();
    private static final Credential STRANGER = credential();
    /**
     * Only a response that passes validation gets as far as the licence check of the unpaid host.
     */
    private static final String PASSED = "Obredor SSO Plugin license is not valid";

    /**
     * idp1 trusts IDP's certificate, Base64-encoded into its certificate element.
     */
    @ClassRule
    public static final HostRule host = new HostRule("jira", "{users: [{name: 'ada'}]}")
            .withProvider("idp1", "<provider name='Test IdP' kind='GENERIC' protocol='SAML' idpURL='http://localhost:1/sso'><certificate>"
                    + certificate() + "</certificate></provider>");

    private static Credential credential() {
        try {
            KeyStore keyStore = new SamlKeyGenerator(new SecureRandom()).generateKeyStore("idp.example.com", "pw");
            // The key store holds the key pair under the alias "myCert", with "pw" for both the
            // store and the key.
            return new BasicX509Credential((X509Certificate) keyStore.getCertificate("myCert"), (PrivateKey) keyStore.getKey("myCert", "pw".toCharArray()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String certificate() {
        try {
            return Base64.encodeBase64String(((BasicX509Credential) IDP).getEntityCertificate().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void acceptsAResponseSignedWithTheProviderCertificateAndRejectsABrokenOrUnknownSignature() throws Exception {
        ServiceProviderSpi spi = spi();
        MockHttpServletRequest req = request();

        String signed = sign(response(spi, req), IDP);
        SamlResponseValidationResult valid = validate(spi, req, signed);
        assertEquals(List.of(), valid.getResults());
        // A response that passes yields the request id it answered and the NameID as its session
        // identification.
        assertTrue(valid.getAuthnRequestID() != null);
        assertEquals("ada@example.com", valid.getSessionIdentification().get().getNameId());
        // Signing only the assertion passes as well.
        assertEquals(List.of(), validate(spi, req, sign(response(spi, req), IDP, true)).getResults());

        // Changing the NameID after signing leaves the signature valid in form but no longer
        // matching the content.
        String broken = sign(response(spi, req), IDP).replace(">ada@example.com<", ">eve@example.com<");
        assertEquals(List.of(ResultType.INVALID_SIGNATURE), types(validate(spi, req, broken)));
        // A correct signature by a key idp1 does not know is reported separately from a broken
        // one.
        assertEquals(List.of(ResultType.UNKNOWN_SIGNING_CERTIFICATE), types(validate(spi, req, sign(response(spi, req), STRANGER))));
        // Serialization writes attributes in double quotes, so this targets SessionIndex="s1" even
        // though response() writes single quotes; the change lies inside the signed assertion.
        String brokenAssertion = sign(response(spi, req), IDP, true).replace("SessionIndex=\"s1\"", "SessionIndex=\"s2\"");
        assertEquals(List.of(ResultType.INVALID_SIGNATURE), types(validate(spi, req, brokenAssertion)));
    }

    @Test
    public void theIssueInstantMayLieThirtySecondsAwayAndTheAudienceMustBeThisServiceProvider() throws Exception {
        ServiceProviderSpi spi = spi();
        MockHttpServletRequest req = request();
        DateTime now = new DateTime(DateTimeZone.UTC);
        // The audience the validator expects is this service provider's issuer name for the
        // request.
        String audience = spi.getIssuerName(req);
        // Issued 20 seconds ago passes and 40 seconds ago fails, so the limit lies between the
        // two.
        assertEquals(List.of(), types(validate(spi, req, sign(response(spi, req, now.minusSeconds(20), audience), IDP))));
        assertEquals(List.of(ResultType.INVALID_ISSUE_INSTANT), types(validate(spi, req, sign(response(spi, req, now.minusSeconds(40), audience), IDP))));
        assertEquals(List.of(ResultType.INVALID_AUDIENCE), types(validate(spi, req, sign(response(spi, req, now, "urn:someone-else"), IDP))));
    }

    @Test
    public void thePostedResponseIsAcceptedOnceAndOnlyForItsOwnRequest() throws Exception {
        Browser browser = new Browser();
        // The real AuthnRequest gives the request ID, consumer URL and issuer that the posted
        // response must answer.
        AuthnRequest request = sentRequest(browser);
        String response = posted(request, request.getID());
        // The first post passes and reaches the licence error; posting the identical response
        // again is caught as a replay.
        assertPosted(browser, PASSED, request, response);
        assertPosted(browser, "REPLAYED_MESSAGE", request, response);
        // A new request, answered with an InResponseTo that the endpoint never sent.
        request = sentRequest(browser);
        assertPosted(browser, "SAML Response validation failed: [UNKNOWN_IN_RESPONSE_TO]", request, posted(request, "_other"));
        // A SAMLResponse that parses as XML but is no Response gets 400 instead of 401.
        assertEquals(400, browser.post(request.getAssertionConsumerServiceURL(), Map.of("SAMLResponse", Base64.encodeBase64String("<x/>".getBytes()))).status);
    }

    /** The provider's service provider; adding the provider makes the service provider's key, as the admin pages do. */
    private static ServiceProviderSpi spi() {
        IdpConfManager manager = host.bean(IdpConfManager.class);
        manager.addIdpConfiguration(manager.getSamlIdpById("idp1"));
        return host.bean(ServiceProviderFactory.class).getInstance(manager.getSamlIdpById("idp1"));
    }

    private static MockHttpServletRequest request() {
        // The port is set to the running host's, so the request looks as if it reached that host.
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/plugins/servlet/no.obredor.saml/sp/idp1/login");
        req.setServerPort(host.host().getPort());
        return req;
    }

    private static List<ResultType> types(SamlResponseValidationResult result) {
        return result.getResults().stream().map(ValidationResult::getType).collect(Collectors.toList());
    }

    private static SamlResponseValidationResult validate(ServiceProviderSpi spi, MockHttpServletRequest req, String xml) throws Exception {
        // A fresh result for each call, timed now.
        SamlResponseValidationResult result = new SamlResponseValidationResult(req, new MockHttpServletResponse(), spi, DateTime.now());
        // The validator reads the replay cache and the authentication state cache for req, the
        // cache in which response() stored the request id.
        new SamlResponseValidator(spi.getReplayCache(), spi.getAuthnStateCache(req), spi).validate((Response) parse(xml), result);
        return result;
    }

    private static Object parse(String xml) throws Exception {
        return XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** The AuthnRequest that the endpoint sends to the provider, taken from its redirect. */
    private static AuthnRequest sentRequest(Browser browser) throws Exception {
        String location = browser.redirect(host.url("/plugins/servlet/no.obredor.saml/sp/idp1/login"));
        // The Redirect binding carries SAMLRequest as a URL-encoded Base64 of raw DEFLATE; the
        // value is cut at the next "&", and Inflater(true) reads data without a zlib header.
        byte[] deflated = Base64.decodeBase64(URLDecoder.decode(StringUtils.substringBetween(location, "SAMLRequest=", "&"), StandardCharsets.UTF_8));
        return (AuthnRequest) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true)));
    }

    /** The SAMLResponse field of an answer to the endpoint's request, signed, in response to the given request id. */
    private static String posted(AuthnRequest request, String inResponseTo) throws Exception {
        // The response's audience is the request's Issuer value and its destination is the
        // request's consumer URL.
        String xml = response(inResponseTo, request.getAssertionConsumerServiceURL(), request.getIssuer().getValue(), new DateTime(DateTimeZone.UTC));
        // The SAMLResponse form field is the Base64 of the signed XML.
        return Base64.encodeBase64String(sign(xml, IDP).getBytes(StandardCharsets.UTF_8));
    }

    private static void assertPosted(Browser browser, String expected, AuthnRequest request, String response) throws Exception {
        browser.post(request.getAssertionConsumerServiceURL(), Map.of("SAMLResponse", response));
        // Both a passing response (through the licence error) and a failing one answer 401, so the
        // body tells the cases apart.
        assertEquals(401, browser.status);
        assertTrue(browser.body, browser.body.contains(expected));
    }

    private static String response(ServiceProviderSpi spi, MockHttpServletRequest req) {
        return response(spi, req, new DateTime(DateTimeZone.UTC), spi.getIssuerName(req));
    }

    /** An answer to a request the service provider just sent. */
    private static String response(ServiceProviderSpi spi, MockHttpServletRequest req, DateTime issued, String audience) {
        // A new id from the service provider, stored with an empty AuthnState so that it counts as
        // a request this provider sent.
        String requestId = spi.nextSamlRequestId();
        spi.getAuthnStateCache(req).put(requestId, new AuthnState());
        return response(requestId, spi.getACSLocation(req), audience, issued);
    }

    /** A successful answer for ada@example.com with one bearer assertion. */
    private static String response(String requestId, String acs, String audience, DateTime now) {
        // IDs start with "_" because an XML ID may not start with a digit, as a UUID may. The
        // conditions run from one minute before now to five minutes after, and the bearer
        // confirmation names the consumer URL as recipient.
        return "<samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion'"
                + " ID='_" + UUID.randomUUID() + "' Version='2.0' IssueInstant='" + now + "' Destination='" + acs + "' InResponseTo='" + requestId + "'>"
                + "<saml:Issuer>http://localhost/idp</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value='urn:oasis:names:tc:SAML:2.0:status:Success'/></samlp:Status>"
                + "<saml:Assertion ID='_" + UUID.randomUUID() + "' Version='2.0' IssueInstant='" + now + "'><saml:Issuer>http://localhost/idp</saml:Issuer>"
                + "<saml:Subject><saml:NameID>ada@example.com</saml:NameID><saml:SubjectConfirmation Method='urn:oasis:names:tc:SAML:2.0:cm:bearer'>"
                + "<saml:SubjectConfirmationData Recipient='" + acs + "' NotOnOrAfter='" + now.plusMinutes(5) + "' InResponseTo='" + requestId + "'/>"
                + "</saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore='" + now.minusMinutes(1) + "' NotOnOrAfter='" + now.plusMinutes(5) + "'><saml:AudienceRestriction>"
                + "<saml:Audience>" + audience + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant='" + now + "' SessionIndex='s1'/></saml:Assertion></samlp:Response>";
    }

    /**
     * Signs the response (or only its assertion) enveloped, with the certificate in its KeyInfo, as an
     * identity provider does.
     */
    private static String sign(String xml, Credential credential) throws Exception {
        return sign(xml, credential, false);
    }

    /**
     * Parses the XML and picks the response or its first assertion as the object to sign, with
     * RSA-SHA256, exclusive canonicalization without comments, and the certificate in KeyInfo.
     */
    private static String sign(String xml, Credential credential, boolean assertionOnly) throws Exception {
        Response response = (Response) parse(xml);
        SignableSAMLObject signed = assertionOnly ? response.getAssertions().get(0) : response;
        Signature signature = (Signature) XMLObjectSupport.buildXMLObject(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        X509KeyInfoGeneratorFactory keyInfo = new X509KeyInfoGeneratorFactory();
        keyInfo.setEmitEntityCertificate(true);
        signature.setKeyInfo(keyInfo.newInstance().generate(credential));
        signed.setSignature(signature);
        // Signer works on the DOM, so the whole response is marshalled first, also when only the
        // assertion is signed, since the assertion's DOM lives inside it.
        XMLObjectSupport.marshall(response);
        Signer.signObject(signature);
        // The response's DOM, now holding the signature, as text.
        return SerializeSupport.nodeToString(response.getDOM());
    }
}
