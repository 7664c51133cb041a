// Stand-in for the host's API (Atlassian User, Confluence): only the members this plug-in calls.
package com.atlassian.user;

public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
