package org.obredor.atlaskerb.websudo;

import javax.servlet.http.HttpServletRequest;

/**
 * Secure administrator sessions (web sudo) confirmed through single sign-on.
 */
public class WebSudoServlet {
    /** The id of the provider the current session logged in with; web sudo asks that provider again. */
    private static final String FORCED_AUTH_SESSION_ID = "ksso.websudo.forced.auth.idp";

    public static void setForcedAuthSessionId(HttpServletRequest req, String idpId) {
        req.getSession().setAttribute(FORCED_AUTH_SESSION_ID, idpId);
    }
}
