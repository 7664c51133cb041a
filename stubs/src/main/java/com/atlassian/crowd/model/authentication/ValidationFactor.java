// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.model.authentication;

/** A name/value fact about the client (such as its address) that an SSO token is bound to. */
public class ValidationFactor {
    private final String name;
    private final String value;

    public ValidationFactor(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
