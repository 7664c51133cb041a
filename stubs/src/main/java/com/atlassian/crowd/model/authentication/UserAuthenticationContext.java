// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.model.authentication;

public class UserAuthenticationContext {
    private final String name;

    /** Only the name is read: the example host's SSO client checks no credential or factor. */
    public UserAuthenticationContext(String name, String credential, ValidationFactor[] validationFactors, String application) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
