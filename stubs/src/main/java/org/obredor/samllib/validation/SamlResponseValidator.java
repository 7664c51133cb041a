// Stand-in for the maker's SAML library, written from its callers: validation of SAML responses
// and logout messages on OpenSAML. Every failed check adds one ValidationResult; nothing is
// dispatched, the caller reads the result and hands it on.
package org.obredor.samllib.validation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.obredor.samllib.spi.AuthnStateCache;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.SecurityException;
import org.opensaml.security.credential.Credential;
import org.opensaml.storage.ReplayCache;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.EncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

public class SamlResponseValidator {
    private static final String REPLAY_CONTEXT = SamlResponseValidator.class.getName();

    private final ReplayCache replayCache;
    private final AuthnStateCache authnStateCache;
    private final ServiceProviderSpi spi;

    /**
     * replayCache may be null: then message ids are not checked for replay, as for a recorded
     * response evaluated again.
     */
    public SamlResponseValidator(ReplayCache replayCache, AuthnStateCache authnStateCache, ServiceProviderSpi spi) {
        this.replayCache = replayCache;
        this.authnStateCache = authnStateCache;
        this.spi = spi;
    }

    /**
     * Checks a response to an authentication request as of result.getNow(): status, destination
     * (the ACS), issue instant, InResponseTo (taken from the authn state cache), replay,
     * signatures (the response's, or else each assertion's) against the provider's
     * credentials, encryption when required, and per assertion its conditions, audience (this
     * service provider's issuer name) and a bearer subject confirmation for the ACS. Encrypted
     * assertions are decrypted with the service provider's credential. The result receives the
     * response, all assertions, the request id when known and, for a valid response, the session
     * identification.
     */
    public void validate(Response response, SamlResponseValidationResult result) {
        final HttpServletRequest req = result.getRequest();
        final DateTime now = result.getNow();
        final Consumer<ValidationResult> failures = result::add;
        final String acs = spi.getACSLocation(req);
        result.setResponseObject(response);

        checkStatus(response.getStatus(), failures);
        checkDestination(response.getDestination(), acs, failures);
        checkIssueInstant(response.getIssueInstant(), now, failures);
        if (takeRequestState(response.getInResponseTo(), failures)) {
            result.setAuthnRequestID(response.getInResponseTo());
        }
        checkReplay(response.getID(), replayExpiry(), failures);
        final boolean responseSigned = response.getSignature() != null;
        if (responseSigned) {
            checkSignature(response.getSignature(), "Response", failures);
        }

        if (spi.isEncryptedAssertionsRequired() && !response.getAssertions().isEmpty()) {
            failures.accept(failure(ResultType.UNENCRYPTED_ASSERTION, "The response holds unencrypted assertions, but encrypted assertions are required", model()));
        }
        result.getAssertions().addAll(response.getAssertions());
        if (!response.getEncryptedAssertions().isEmpty()) {
            final Decrypter decrypter = decrypter();
            for (EncryptedAssertion encryptedAssertion : response.getEncryptedAssertions()) {
                try {
                    Assertion assertion = decrypter.decrypt(encryptedAssertion);
                    result.getDecryptedAssertions().add(assertion);
                    result.getAssertions().add(assertion);
                } catch (DecryptionException e) {
                    failures.accept(failure(ResultType.DECRYPTION_FAILED, "An encrypted assertion could not be decrypted with the service provider's key: " + e.getMessage(), model()));
                }
            }
        }
        if (result.getAssertions().isEmpty() && isSuccess(response.getStatus())) {
            failures.accept(failure(ResultType.NO_ASSERTION, "The response holds no assertion", model()));
        }

        for (Assertion assertion : result.getAssertions()) {
            if (assertion.getSignature() != null) {
                checkSignature(assertion.getSignature(), "Assertion " + assertion.getID(), failures);
            } else if (!responseSigned) {
                failures.accept(failure(ResultType.MISSING_SIGNATURE, "Neither the response nor assertion " + assertion.getID() + " is signed", model()));
            }
            checkReplay(assertion.getID(), replayExpiry(assertion), failures);
            checkConditions(assertion.getConditions(), now, spi.getIssuerName(req), failures);
            checkBearerConfirmation(assertion.getSubject(), now, acs, response.getInResponseTo(), failures);
        }

        if (result.isValid()) {
            sessionIdentification(response, result.getAssertions()).ifPresent(result::setSessionIdentification);
        }
    }

    /**
     * Checks a logout request from the identity provider: destination (this service provider's
     * logout URL), issue instant, replay, signature (XML, or the redirect binding's query
     * signature) and that its NameID and session indexes name the session of the request, as far
     * as the provider's session identification policy asks. A request without a stored session
     * identification has no session to compare with.
     */
    public void validate(LogoutRequest logoutRequest, SamlLogoutValidationResult result) {
        final HttpServletRequest req = result.getRequest();
        final Consumer<ValidationResult> failures = result::add;
        checkDestination(logoutRequest.getDestination(), spi.getLogoutLocation(req), failures);
        checkIssueInstant(logoutRequest.getIssueInstant(), result.getNow(), failures);
        checkReplay(logoutRequest.getID(), replayExpiry(), failures);
        checkMessageSignature(logoutRequest, "SAMLRequest", req, failures);

        final Optional<SAMLSessionIdentification> session = spi.getSessionIdentification(req);
        if (session.isPresent()) {
            final String nameId = logoutNameId(logoutRequest, failures);
            final List<String> sessionIndexes = logoutRequest.getSessionIndexes().stream()
                    .map(SessionIndex::getSessionIndex)
                    .collect(Collectors.toList());
            final SAMLSessionIdentification.ValidationPolicy policy = spi.getSessionIdentificationValidationPolicy();
            if (!policy.accepts(session.get(), nameId, sessionIndexes)) {
                Map<String, Object> model = model();
                model.put("nameId", nameId);
                model.put("sessionIndexes", sessionIndexes);
                model.put("policy", policy.name());
                failures.accept(failure(ResultType.SESSION_MISMATCH, "The logout request does not name this session", model));
            }
        }
    }

    /**
     * Checks the identity provider's answer to this service provider's logout request: status,
     * destination, issue instant, InResponseTo (the logout request's id, taken from the authn
     * state cache), replay and signature.
     */
    public void validate(LogoutResponse logoutResponse, SamlLogoutValidationResult result) {
        final HttpServletRequest req = result.getRequest();
        final Consumer<ValidationResult> failures = result::add;
        checkStatus(logoutResponse.getStatus(), failures);
        checkDestination(logoutResponse.getDestination(), spi.getLogoutLocation(req), failures);
        checkIssueInstant(logoutResponse.getIssueInstant(), result.getNow(), failures);
        takeRequestState(logoutResponse.getInResponseTo(), failures);
        checkReplay(logoutResponse.getID(), replayExpiry(), failures);
        checkMessageSignature(logoutResponse, "SAMLResponse", req, failures);
    }

    private static boolean isSuccess(Status status) {
        return status != null && status.getStatusCode() != null && StatusCode.SUCCESS.equals(status.getStatusCode().getValue());
    }

    private static void checkStatus(Status status, Consumer<ValidationResult> failures) {
        if (!isSuccess(status)) {
            Map<String, Object> model = model();
            if (status != null && status.getStatusCode() != null) {
                model.put("statusCode", status.getStatusCode().getValue());
                if (status.getStatusCode().getStatusCode() != null) {
                    model.put("subStatusCode", status.getStatusCode().getStatusCode().getValue());
                }
            }
            if (status != null && status.getStatusMessage() != null) {
                model.put("statusMessage", status.getStatusMessage().getMessage());
            }
            failures.accept(failure(ResultType.INVALID_STATUS, "The status is not success", model));
        }
    }

    /**
     * An absent Destination is accepted; a present one must be the expected URL exactly.
     */
    private static void checkDestination(String destination, String expected, Consumer<ValidationResult> failures) {
        if (destination != null && !destination.equals(expected)) {
            Map<String, Object> model = model();
            model.put("destination", destination);
            model.put("expected", expected);
            failures.accept(failure(ResultType.INVALID_DESTINATION, "The message was sent to " + destination + ", not to " + expected, model));
        }
    }

    private void checkIssueInstant(DateTime issueInstant, DateTime now, Consumer<ValidationResult> failures) {
        final int lifetime = spi.getIssueInstantLifeTimeMs();
        if (issueInstant == null || Math.abs(now.getMillis() - issueInstant.getMillis()) > lifetime) {
            Map<String, Object> model = model();
            model.put("issueInstant", issueInstant == null ? null : issueInstant.toString());
            model.put("now", now.toString());
            model.put("lifetimeMs", lifetime);
            failures.accept(failure(ResultType.INVALID_ISSUE_INSTANT, "The issue instant is missing or more than " + lifetime + " ms away from " + now, model));
        }
    }

    /**
     * Takes the state of the request the message answers out of the authn state cache, so a
     * request is answered once. False, with a failure, when there is none.
     */
    private boolean takeRequestState(String inResponseTo, Consumer<ValidationResult> failures) {
        if (inResponseTo != null && authnStateCache.remove(inResponseTo) != null) {
            return true;
        }
        Map<String, Object> model = model();
        model.put("inResponseTo", inResponseTo);
        failures.accept(failure(ResultType.UNKNOWN_IN_RESPONSE_TO, "The message does not answer a request this service provider is waiting for", model));
        return false;
    }

    /**
     * A message is accepted until its issue instant leaves the allowed window, so its id is kept
     * that long.
     */
    private long replayExpiry() {
        return System.currentTimeMillis() + 2L * spi.getIssueInstantLifeTimeMs();
    }

    /**
     * An assertion is accepted only while a bearer confirmation holds, so its id is kept until the
     * latest confirmation NotOnOrAfter plus the leeway it is given, and at least as long as a
     * message id.
     */
    private long replayExpiry(Assertion assertion) {
        long expiry = replayExpiry();
        if (assertion.getSubject() != null) {
            for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
                final SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
                if (data != null && data.getNotOnOrAfter() != null) {
                    expiry = Math.max(expiry, data.getNotOnOrAfter().getMillis() + spi.getIssueInstantLifeTimeMs());
                }
            }
        }
        return expiry;
    }

    private void checkReplay(String id, long expiry, Consumer<ValidationResult> failures) {
        if (replayCache != null && id != null && !replayCache.check(REPLAY_CONTEXT, id, expiry)) {
            Map<String, Object> model = model();
            model.put("id", id);
            failures.accept(failure(ResultType.REPLAYED_MESSAGE, "The message or assertion " + id + " was seen before", model));
        }
    }

    /**
     * The signature must follow the SAML profile (it signs its parent element by id) and verify
     * with one of the provider credentials that spi.getIdentityProviderCredentials picks for it.
     * The first certificate in its KeyInfo is put in the failure's model as "cert".
     */
    private void checkSignature(Signature signature, String element, Consumer<ValidationResult> failures) {
        Map<String, Object> model = model();
        model.put("element", element);
        X509Certificate certificate = firstCertificate(signature);
        if (certificate != null) {
            model.put("cert", certificate);
        }
        try {
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (SignatureException e) {
            failures.accept(failure(ResultType.INVALID_SIGNATURE, "The signature of " + element + " does not follow the SAML signature profile: " + e.getMessage(), model));
            return;
        }
        List<Credential> credentials = spi.getIdentityProviderCredentials(signature);
        if (credentials.isEmpty()) {
            failures.accept(failure(ResultType.UNKNOWN_SIGNING_CERTIFICATE, element + " is signed with a certificate that is not configured for the identity provider", model));
            return;
        }
        for (Credential credential : credentials) {
            try {
                SignatureValidator.validate(signature, credential);
                return;
            } catch (SignatureException e) {
                model.put("reason", e.getMessage());
            }
        }
        failures.accept(failure(ResultType.INVALID_SIGNATURE, "The signature of " + element + " does not verify with the identity provider's certificates", model));
    }

    private static X509Certificate firstCertificate(Signature signature) {
        if (signature.getKeyInfo() != null) {
            for (X509Data data : signature.getKeyInfo().getX509Datas()) {
                for (X509Certificate certificate : data.getX509Certificates()) {
                    return certificate;
                }
            }
        }
        return null;
    }

    /**
     * A logout message carries either an XML signature or, in the redirect binding, a signature
     * of the query string in the Signature and SigAlg parameters.
     */
    private void checkMessageSignature(SignableSAMLObject message, String parameter, HttpServletRequest req, Consumer<ValidationResult> failures) {
        if (message.getSignature() != null) {
            checkSignature(message.getSignature(), parameter, failures);
        } else if (req.getParameter("Signature") != null && req.getParameter("SigAlg") != null) {
            checkQuerySignature(parameter, req, failures);
        } else {
            failures.accept(failure(ResultType.MISSING_SIGNATURE, "The " + parameter + " message is not signed", model()));
        }
    }

    /**
     * The signed text is "parameter=value[&RelayState=value]&SigAlg=value" with the values exactly
     * as they were URL-encoded in the query string.
     */
    private void checkQuerySignature(String parameter, HttpServletRequest req, Consumer<ValidationResult> failures) {
        final String query = req.getQueryString() == null ? "" : req.getQueryString();
        final StringBuilder signed = new StringBuilder(parameter).append('=').append(rawValue(query, parameter));
        final String relayState = rawValue(query, "RelayState");
        if (relayState != null) {
            signed.append("&RelayState=").append(relayState);
        }
        signed.append("&SigAlg=").append(rawValue(query, "SigAlg"));
        final byte[] signature = Base64.decodeBase64(req.getParameter("Signature"));
        final String algorithm = req.getParameter("SigAlg");
        final byte[] input = signed.toString().getBytes(StandardCharsets.UTF_8);
        Map<String, Object> model = model();
        model.put("element", parameter);
        model.put("sigAlg", algorithm);
        for (Credential credential : spi.getAllIdentityProviderCredentials()) {
            try {
                if (XMLSigningUtil.verifyWithURI(credential, algorithm, signature, input)) {
                    return;
                }
            } catch (SecurityException e) {
                model.put("reason", e.getMessage());
            }
        }
        failures.accept(failure(ResultType.INVALID_SIGNATURE, "The query signature of " + parameter + " does not verify with the identity provider's certificates", model));
    }

    private static String rawValue(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /**
     * NotBefore and NotOnOrAfter are given the issue instant lifetime as leeway for clocks that
     * differ. Every AudienceRestriction must name this service provider.
     */
    private void checkConditions(Conditions conditions, DateTime now, String audience, Consumer<ValidationResult> failures) {
        if (conditions == null) {
            return;
        }
        final int skew = spi.getIssueInstantLifeTimeMs();
        final DateTime notBefore = conditions.getNotBefore();
        final DateTime notOnOrAfter = conditions.getNotOnOrAfter();
        if ((notBefore != null && now.plusMillis(skew).isBefore(notBefore))
                || (notOnOrAfter != null && !now.isBefore(notOnOrAfter.plusMillis(skew)))) {
            Map<String, Object> model = model();
            model.put("notBefore", notBefore == null ? null : notBefore.toString());
            model.put("notOnOrAfter", notOnOrAfter == null ? null : notOnOrAfter.toString());
            model.put("now", now.toString());
            failures.accept(failure(ResultType.INVALID_CONDITIONS, "The assertion is not valid at " + now, model));
        }
        for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
            List<String> audiences = restriction.getAudiences().stream().map(Audience::getAudienceURI).collect(Collectors.toList());
            if (!audiences.contains(audience)) {
                Map<String, Object> model = model();
                model.put("audiences", audiences);
                model.put("expected", audience);
                failures.accept(failure(ResultType.INVALID_AUDIENCE, "The assertion is meant for " + audiences + ", not for " + audience, model));
            }
        }
    }

    /**
     * One bearer confirmation must hold: its data not expired, not before its NotBefore, the ACS
     * as recipient, and, when it names one, the response's request.
     */
    private void checkBearerConfirmation(Subject subject, DateTime now, String acs, String inResponseTo, Consumer<ValidationResult> failures) {
        final int skew = spi.getIssueInstantLifeTimeMs();
        final List<String> reasons = new ArrayList<>();
        if (subject != null) {
            for (SubjectConfirmation confirmation : subject.getSubjectConfirmations()) {
                if (!SubjectConfirmation.METHOD_BEARER.equals(confirmation.getMethod())) {
                    continue;
                }
                final SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
                if (data == null) {
                    reasons.add("no confirmation data");
                } else if (data.getNotOnOrAfter() == null || !now.isBefore(data.getNotOnOrAfter().plusMillis(skew))) {
                    reasons.add("expired or without NotOnOrAfter");
                } else if (data.getNotBefore() != null && now.plusMillis(skew).isBefore(data.getNotBefore())) {
                    reasons.add("not yet valid");
                } else if (!acs.equals(data.getRecipient())) {
                    reasons.add("recipient " + data.getRecipient() + " is not " + acs);
                } else if (data.getInResponseTo() != null && !data.getInResponseTo().equals(inResponseTo)) {
                    reasons.add("answers request " + data.getInResponseTo());
                } else {
                    return;
                }
            }
        }
        Map<String, Object> model = model();
        model.put("reasons", reasons);
        failures.accept(failure(ResultType.INVALID_SUBJECT_CONFIRMATION, reasons.isEmpty()
                ? "The assertion has no bearer subject confirmation"
                : "No bearer subject confirmation holds: " + String.join("; ", reasons), model));
    }

    /**
     * Decrypts with the service provider's key pair, the decrypted element the root of a new
     * document so that its own signature can be verified.
     */
    private Decrypter decrypter() {
        List<EncryptedKeyResolver> resolvers = new ArrayList<>();
        resolvers.add(new InlineEncryptedKeyResolver());
        resolvers.add(new EncryptedElementTypeEncryptedKeyResolver());
        resolvers.add(new SimpleRetrievalMethodEncryptedKeyResolver());
        Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(spi.getSigningCredential()), new ChainingEncryptedKeyResolver(resolvers));
        decrypter.setRootInNewDocument(true);
        return decrypter;
    }

    /**
     * The NameID of a logout request, decrypting an EncryptedID.
     */
    private String logoutNameId(LogoutRequest logoutRequest, Consumer<ValidationResult> failures) {
        if (logoutRequest.getNameID() != null) {
            return logoutRequest.getNameID().getValue();
        }
        if (logoutRequest.getEncryptedID() != null) {
            try {
                SAMLObject decrypted = decrypter().decrypt(logoutRequest.getEncryptedID());
                if (decrypted instanceof NameID) {
                    return ((NameID) decrypted).getValue();
                }
            } catch (DecryptionException e) {
                failures.accept(failure(ResultType.DECRYPTION_FAILED, "The logout request's encrypted NameID could not be decrypted: " + e.getMessage(), model()));
            }
        }
        return null;
    }

    /**
     * The subject of the first assertion that names one, with that assertion's issuer (else the
     * response's) and the session index of its first authentication statement.
     */
    private static Optional<SAMLSessionIdentification> sessionIdentification(Response response, List<Assertion> assertions) {
        for (Assertion assertion : assertions) {
            if (assertion.getSubject() != null && assertion.getSubject().getNameID() != null) {
                NameID nameID = assertion.getSubject().getNameID();
                String issuer = assertion.getIssuer() != null ? assertion.getIssuer().getValue()
                        : response.getIssuer() != null ? response.getIssuer().getValue() : null;
                String sessionIndex = assertion.getAuthnStatements().stream()
                        .map(AuthnStatement::getSessionIndex)
                        .findFirst()
                        .orElse(null);
                return Optional.of(new SAMLSessionIdentification(issuer, nameID.getValue(), nameID.getFormat(), sessionIndex));
            }
        }
        return Optional.empty();
    }

    private static Map<String, Object> model() {
        return new HashMap<>();
    }

    private static ValidationResult failure(ResultType type, String message, Map<String, Object> model) {
        return new ValidationResult(message, type, model);
    }
}
