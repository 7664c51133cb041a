// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.auth;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AuthenticationListener {
    /** Makes the user the logged-in user of the request's session. */
    void authenticationSuccess(Principal principal, HttpServletRequest request, HttpServletResponse response);
}
