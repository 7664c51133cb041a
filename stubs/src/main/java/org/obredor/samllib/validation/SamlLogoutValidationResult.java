// Stand-in for the maker's SAML library, written from its callers: what the validation of one
// logout request or logout response found.
package org.obredor.samllib.validation;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.obredor.samllib.spi.ServiceProviderSpi;

public class SamlLogoutValidationResult {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ServiceProviderSpi serviceProviderSpi;
    private final DateTime now;
    private final List<ValidationResult> results = new ArrayList<>();

    public SamlLogoutValidationResult(HttpServletRequest request, HttpServletResponse response, ServiceProviderSpi serviceProviderSpi, DateTime now) {
        this.request = request;
        this.response = response;
        this.serviceProviderSpi = serviceProviderSpi;
        this.now = now;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public ServiceProviderSpi getServiceProviderSpi() {
        return serviceProviderSpi;
    }

    public DateTime getNow() {
        return now;
    }

    /** The failed checks, in the order they were made; empty when the message is valid. */
    public List<ValidationResult> getResults() {
        return results;
    }

    public boolean isValid() {
        return results.isEmpty();
    }

    void add(ValidationResult result) {
        results.add(result);
    }
}
