package org.obredor.atlaskerb.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class CookieUtil {

    private static final String LAST_IDP_ACCOUNT_COOKIE = "ksso-last-idp";
    private static final int ONE_YEAR_SECONDS = 365 * 24 * 60 * 60;

    private CookieUtil() {
    }

    /**
     * Remembers in the browser which identity provider the user last logged in with, for the
     * product's whole context path.
     */
    public static void setLastIdpAccountCookie(String idpId, HttpServletRequest req, HttpServletResponse resp) {
        Cookie cookie = new Cookie(LAST_IDP_ACCOUNT_COOKIE, idpId);
        cookie.setPath(StringUtils.defaultIfEmpty(req.getContextPath(), "/"));
        cookie.setMaxAge(ONE_YEAR_SECONDS);
        resp.addCookie(cookie);
    }
}
