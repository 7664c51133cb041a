/*
 * Renders the shared login error page as HTML directly onto a servlet response. renderError wraps
 * one message in a list and passes it to renderErrors. renderErrors sets the content type, cache
 * header and status, then builds the template model from the host's application properties, the
 * plug-in key and the configured error-page message. Last, it writes the login-error template
 * through the response writer.
 */
package org.obredor.atlaskerb.saml.util;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.saml.ServiceProviderFactory;
import org.springframework.stereotype.Component;

/**
 * The login error page, the same page a failed SAML login shows, for logins that fail elsewhere.
 */
@Component
public class ErrorPageRenderer {
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;

    @Inject
    public ErrorPageRenderer(@ComponentImport TemplateRenderer renderer,
                             @ComponentImport ApplicationProperties applicationProperties,
                             KerbConfManager kerbConfManager) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.kerbConfManager = kerbConfManager;
    }

    /**
     * Collections.singletonList gives an immutable one-element list, so a null error becomes a
     * list holding null rather than an empty list.
     */
    public void renderError(Response.Status status, String error, String targetUrl, HttpServletResponse resp) throws IOException {
        renderErrors(status, Collections.singletonList(error), targetUrl, resp);
    }

    /**
     * Sent with the status and no caching. The page's "Back" link goes to targetUrl only when
     * ServiceProviderFactory.getTargetLinkUrl accepts it.
     */
    public void renderErrors(Response.Status status, List<String> errors, String targetUrl, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");
        resp.setStatus(status.getStatusCode());
        // The absolute base URL serves twice: as a model value and as the reference against which
        // targetUrl is judged for the back link.
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        Map<String, Object> model = new HashMap<>();
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        // The plug-in key joined to the entry point name with a colon; a key "a.b" gives
        // "a.b:entrypoint-atlaskerb".
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        model.put("errors", errors);
        model.put("errorPageMessage", kerbConfManager.getErrorPageMessage());
        // The model holds the checked link, not the raw targetUrl.
        model.put("requestURI", ServiceProviderFactory.getTargetLinkUrl(targetUrl, baseUrl));
        model.put("baseUrl", baseUrl);
        model.put("displayName", applicationProperties.getDisplayName());
        // Rendering comes last because status and headers must be set before body text is written
        // and the response may be committed.
        renderer.render("templates/saml/login-error.vm", model, resp.getWriter());
    }
}
