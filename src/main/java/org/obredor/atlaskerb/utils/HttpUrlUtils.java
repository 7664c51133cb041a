package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.user.UserManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class HttpUrlUtils {

    private HttpUrlUtils() {
    }

    /**
     * The request URI without the context path, not decoded: "/jira/browse/X-1" under "/jira" gives
     * "/browse/X-1". A request without a URI gives null.
     */
    public static String getInternalPath(HttpServletRequest req) {
        return StringUtils.removeStart(req.getRequestURI(), req.getContextPath());
    }

    /**
     * UTF-8 form encoding; null gives "", so callers can append the result for an absent query.
     */
    public static String urlEncode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Accepts an absolute http or https URL with a host.
     */
    public static boolean validateURI(String uri) {
        try {
            URI parsed = new URI(uri);
            return ("http".equalsIgnoreCase(parsed.getScheme()) || "https".equalsIgnoreCase(parsed.getScheme()))
                    && StringUtils.isNotEmpty(parsed.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * True when the request belongs to a logged-in user who is a system administrator of the host.
     */
    public static boolean isSystemAdmin(UserManager userManager, HttpServletRequest request) {
        String username = userManager.getRemoteUsername(request);
        return username != null && userManager.isSystemAdmin(username);
    }
}
