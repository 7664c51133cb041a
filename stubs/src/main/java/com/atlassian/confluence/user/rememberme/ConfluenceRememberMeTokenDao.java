// Stand-in for the host's API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.user.rememberme;

public interface ConfluenceRememberMeTokenDao {
    void removeAll();
}
