// Stand-in for the host's API (Atlassian User, Confluence): only the members this plug-in calls.
package com.atlassian.user;

public interface UserManager {
    User getUser(String name);

    void saveUser(User user);
}
