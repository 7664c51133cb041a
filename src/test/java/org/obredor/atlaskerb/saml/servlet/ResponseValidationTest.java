package org.obredor.atlaskerb.saml.servlet;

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
import java.util.Map;
import java.util.UUID;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.junit.ClassRule;
import org.junit.Test;
import org.obredor.samllib.tools.SamlKeyGenerator;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

/**
 * The validation rules a posted response meets at the assertion consumer, with responses built
 * here and signed with the provider's key. The app is unpaid, so a response that passes ends on
 * the licence error.
 */
public class ResponseValidationTest {
    private static final String PASSED = "Obredor SSO Plugin license is not valid";
    private static final BasicX509Credential IDP = credential();

    @ClassRule
    public static final HostRule host = new HostRule("jira", "{users: [{name: 'ada'}]}")
            .withProvider("direct", "<provider name='Direct' kind='GENERIC' protocol='SAML' idpURL='http://localhost:1/sso'><certificate>"
                    + Base64.encodeBase64String(encoded()) + "</certificate></provider>");

    private final Browser browser = new Browser();

    @Test
    public void aResponseIsAcceptedOnceForItsOwnRequestAndReadable() throws Exception {
        AuthnRequest request = request();
        String response = response(request, request.getID(), DateTime.now(), audience(request));
        assertPosted(PASSED, request, response);
        assertPosted("REPLAYED_MESSAGE", request, response);
        request = request();
        assertPosted("SAML Response validation failed: [UNKNOWN_IN_RESPONSE_TO]", request, response(request, "_other", DateTime.now(), audience(request)));
        assertEquals(400, browser.post(request.getAssertionConsumerServiceURL(), Map.of("SAMLResponse", Base64.encodeBase64String("<x/>".getBytes()))).status);
    }

    @Test
    public void theIssueInstantMayLieThirtySecondsAway() throws Exception {
        AuthnRequest request = request();
        assertPosted(PASSED, request, response(request, request.getID(), DateTime.now().minusSeconds(20), audience(request)));
        request = request();
        assertPosted("SAML Response validation failed: [INVALID_ISSUE_INSTANT]", request,
                response(request, request.getID(), DateTime.now().minusSeconds(40), audience(request)));
    }

    @Test
    public void theAssertionMustBeMeantForThisServiceProvider() throws Exception {
        AuthnRequest request = request();
        assertPosted("SAML Response validation failed: [INVALID_AUDIENCE]", request, response(request, request.getID(), DateTime.now(), "urn:someone-else"));
    }

    private void assertPosted(String expected, AuthnRequest request, String response) throws Exception {
        browser.post(request.getAssertionConsumerServiceURL(), Map.of("SAMLResponse", response));
        assertEquals(401, browser.status);
        assertTrue(browser.body, browser.body.contains(expected));
    }

    /** The AuthnRequest that the endpoint sends to the provider, taken from its redirect. */
    private AuthnRequest request() throws Exception {
        String location = browser.redirect(host.url("/plugins/servlet/no.obredor.saml/sp/direct/login"));
        byte[] deflated = Base64.decodeBase64(URLDecoder.decode(StringUtils.substringBetween(location, "SAMLRequest=", "&"), StandardCharsets.UTF_8));
        return (AuthnRequest) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true)));
    }

    private static String audience(AuthnRequest request) {
        return request.getIssuer().getValue();
    }

    /** A signed Success response with one bearer assertion for "ada". */
    private static String response(AuthnRequest request, String inResponseTo, DateTime issued, String audience) throws Exception {
        String acs = request.getAssertionConsumerServiceURL();
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(issued);
        response.setDestination(acs);
        response.setInResponseTo(inResponseTo);
        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(StatusCode.SUCCESS);
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(code);
        response.setStatus(status);

        SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        data.setRecipient(acs);
        data.setInResponseTo(inResponseTo);
        data.setNotOnOrAfter(DateTime.now().plusMinutes(5));
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(data);
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue("ada");
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId);
        subject.getSubjectConfirmations().add(confirmation);
        Audience audienceElement = build(Audience.DEFAULT_ELEMENT_NAME);
        audienceElement.setAudienceURI(audience);
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        restriction.getAudiences().add(audienceElement);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.getAudienceRestrictions().add(restriction);
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(issued);
        assertion.setSubject(subject);
        assertion.setConditions(conditions);
        response.getAssertions().add(assertion);

        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(IDP);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        response.setSignature(signature);
        Element dom = XMLObjectSupport.marshall(response);
        Signer.signObject(signature);
        return Base64.encodeBase64String(SerializeSupport.nodeToString(dom).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(QName name) {
        return (T) XMLObjectSupport.buildXMLObject(name);
    }

    private static BasicX509Credential credential() {
        try {
            KeyStore keyStore = new SamlKeyGenerator(new SecureRandom()).generateKeyStore("idp.example.com", "pw");
            return new BasicX509Credential((X509Certificate) keyStore.getCertificate("myCert"), (PrivateKey) keyStore.getKey("myCert", "pw".toCharArray()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] encoded() {
        try {
            return IDP.getEntityCertificate().getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
