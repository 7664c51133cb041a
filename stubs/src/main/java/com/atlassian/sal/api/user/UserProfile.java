// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.user;

public interface UserProfile {
    String getFullName();

    String getEmail();
}
