package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Redirects only to targets inside the product: a path on this site, or an absolute URL under the
 * product's base URL. Any other target goes to the product's root instead.
 */
@Component
public class SafeRedirect {
    private static final Logger log = LoggerFactory.getLogger(SafeRedirect.class);

    private final ApplicationProperties applicationProperties;

    @Inject
    public SafeRedirect(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public void sendRedirect(String url, HttpServletRequest req, HttpServletResponse res) throws IOException {
        if (isSafe(url)) {
            res.sendRedirect(url);
        } else {
            SanitizedLogStatement.of(url).andThenLog(target -> log.warn("Refused redirect to '{}' outside the base URL", target));
            res.sendRedirect(req.getContextPath() + "/");
        }
    }

    /**
     * A path without scheme or host (backslashes, which browsers read as slashes, are refused), or
     * an http(s) URL that is the base URL or lies below it.
     */
    private boolean isSafe(String url) {
        if (StringUtils.isBlank(url) || url.contains("\\")) {
            return false;
        }
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            return false;
        }
        if (uri.getScheme() == null && uri.getRawAuthority() == null) {
            return !url.trim().startsWith("//");
        }
        String baseUrl = StringUtils.removeEnd(applicationProperties.getBaseUrl(UrlMode.CANONICAL), "/");
        String target = url.trim();
        return StringUtils.equalsIgnoreCase(target, baseUrl)
                || StringUtils.startsWithIgnoreCase(target, baseUrl + "/")
                || StringUtils.startsWithIgnoreCase(target, baseUrl + "?")
                || StringUtils.startsWithIgnoreCase(target, baseUrl + "#");
    }
}
