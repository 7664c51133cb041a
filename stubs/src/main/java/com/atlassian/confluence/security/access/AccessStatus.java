// Stand-in for the host's API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.security.access;

public enum AccessStatus {
    LICENSED_ACCESS, UNLICENSED_AUTHENTICATED_ACCESS, ANONYMOUS_ACCESS, NO_ACCESS;

    public boolean canUseConfluence() {
        return this != NO_ACCESS;
    }

    public boolean hasAnonymousAccess() {
        return this == ANONYMOUS_ACCESS;
    }

    public boolean hasUnlicensedAuthenticatedAccess() {
        return this == UNLICENSED_AUTHENTICATED_ACCESS;
    }
}
