// Stand-in for the maker's SAML library, written from its callers: what the validation of one
// SAML response found, and the response's parts the plug-in reads afterwards.
package org.obredor.samllib.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Response;

public class SamlResponseValidationResult {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final DateTime now;
    private final List<ValidationResult> results = new ArrayList<>();
    private final List<Assertion> assertions = new ArrayList<>();
    private final List<Assertion> decryptedAssertions = new ArrayList<>();
    private Response responseObject;
    private String authnRequestID;
    private SAMLSessionIdentification sessionIdentification;

    /**
     * now is the instant the response is judged at: the current time for a live response, the
     * recorded arrival time for a recorded one. The service provider is the one the validator is
     * given; nothing reads it back from here.
     */
    public SamlResponseValidationResult(HttpServletRequest request, HttpServletResponse response, ServiceProviderSpi serviceProviderSpi, DateTime now) {
        this.request = request;
        this.response = response;
        this.now = now;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public DateTime getNow() {
        return now;
    }

    /** The RelayState parameter that came with the response. */
    public String getRelayState() {
        return request.getParameter("RelayState");
    }

    /** The failed checks, in the order they were made; empty when the response is valid. */
    public List<ValidationResult> getResults() {
        return results;
    }

    public boolean isValid() {
        return results.isEmpty();
    }

    public Response getResponseObject() {
        return responseObject;
    }

    /**
     * The id of this service provider's request that the response answers. Set only when the
     * response's InResponseTo was found in the authn state cache, so it never names a request
     * that was not sent.
     */
    public String getAuthnRequestID() {
        return authnRequestID;
    }

    /** Every assertion of the response: the plain ones, then the decrypted ones. */
    public List<Assertion> getAssertions() {
        return assertions;
    }

    public List<Assertion> getDecryptedAssertions() {
        return decryptedAssertions;
    }

    public boolean hasDecryptedAssertions() {
        return !decryptedAssertions.isEmpty();
    }

    /** Set for a valid response whose assertion names a subject. */
    public Optional<SAMLSessionIdentification> getSessionIdentification() {
        return Optional.ofNullable(sessionIdentification);
    }

    void add(ValidationResult result) {
        results.add(result);
    }

    void setResponseObject(Response responseObject) {
        this.responseObject = responseObject;
    }

    void setAuthnRequestID(String authnRequestID) {
        this.authnRequestID = authnRequestID;
    }

    void setSessionIdentification(SAMLSessionIdentification sessionIdentification) {
        this.sessionIdentification = sessionIdentification;
    }
}
