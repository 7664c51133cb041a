// Stand-in for the host's API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    /** The target that stands for the whole application (for example "may use Confluence"). */
    Object TARGET_APPLICATION = new Object();

    boolean hasPermission(User user, Permission permission, Object target);
}
