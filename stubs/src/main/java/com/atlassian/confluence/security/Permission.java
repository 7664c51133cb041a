// Stand-in for the host's API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.security;

public final class Permission {
    public static final Permission VIEW = new Permission();

    private Permission() {
    }
}
