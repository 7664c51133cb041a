// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.auth;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

public interface AuthenticationController {
    /** Whether the request has no logged-in user yet, so a login may be attempted. */
    boolean shouldAttemptAuthentication(HttpServletRequest request);

    /** Whether this user may log in to the product (exists and is active). */
    boolean canLogin(Principal principal, HttpServletRequest request);
}
