// Stand-in for the host's API (Jira): only the members this plug-in calls.
package com.atlassian.jira.application;

import com.atlassian.jira.user.ApplicationUser;

public interface ApplicationRoleManager {
    /** Whether the user holds any application role (may use any Jira application). */
    boolean hasAnyRole(ApplicationUser user);
}
