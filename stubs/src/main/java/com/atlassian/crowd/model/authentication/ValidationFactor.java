// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.model.authentication;

/** A fact about the client that an SSO token is bound to; the plug-in hands in none. */
public class ValidationFactor {
}
