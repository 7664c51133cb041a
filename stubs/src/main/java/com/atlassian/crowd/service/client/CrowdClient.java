// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;

/** Client of a remote Crowd server. */
public interface CrowdClient {
    /** Opens an SSO session for the named user without a password check; answers its token. */
    String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext context)
            throws ApplicationPermissionException, InactiveAccountException, InvalidAuthenticationException,
            ApplicationAccessDeniedException, OperationFailedException;

    void invalidateSSOToken(String token) throws OperationFailedException;
}
