// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.model.authentication;

public class UserAuthenticationContext {
    private final String name;
    private final String credential;
    private final ValidationFactor[] validationFactors;
    private final String application;

    public UserAuthenticationContext(String name, String credential, ValidationFactor[] validationFactors, String application) {
        this.name = name;
        this.credential = credential;
        this.validationFactors = validationFactors;
        this.application = application;
    }

    public String getName() {
        return name;
    }

    public String getCredential() {
        return credential;
    }

    public ValidationFactor[] getValidationFactors() {
        return validationFactors;
    }

    public String getApplication() {
        return application;
    }
}
