// Stand-in for the host's API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.user;

public interface UserAccessor {
    ConfluenceUser getUser(String name);

    ConfluenceUser getUserByName(String name);
}
