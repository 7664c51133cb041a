// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.user;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    /** The profile of this user, or null. */
    UserProfile getUserProfile(String username);

    /** The user with this name as a Principal, or null. */
    Principal resolve(String username);

    /** The name of the request's logged-in user, or null. */
    String getRemoteUsername(HttpServletRequest request);

    /** Whether the user is one of the product's system administrators. */
    boolean isSystemAdmin(String username);
}
