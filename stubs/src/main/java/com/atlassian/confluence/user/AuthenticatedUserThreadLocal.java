// Stand-in for the host's API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.user;

public final class AuthenticatedUserThreadLocal {
    private AuthenticatedUserThreadLocal() {
    }

    public static void set(ConfluenceUser user) {
    }
}
