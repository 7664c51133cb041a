// Stand-in for the host's API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.security.access;

import com.atlassian.user.User;

public interface ConfluenceAccessManager {
    /** The access of this user; null asks for the access of an anonymous visitor. */
    AccessStatus getUserAccessStatus(User user);
}
