/*
 * Renders the logout-confirmed page once a single logout has finished. It fills a template model
 * with the plug-in key, the web resource to load, the identity provider's name, and the product's
 * absolute base URL and display name. It then writes the rendered Velocity template straight to
 * the response writer.
 */
package org.obredor.atlaskerb.saml.logout;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

/**
 * The product's side of a finished single logout.
 */
public class SingleLogoutAppHelper {
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    private final IdpConfManager idpConfManager;

    public SingleLogoutAppHelper(TemplateRenderer renderer, ApplicationProperties applicationProperties, IdpConfManager idpConfManager) {
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.idpConfManager = idpConfManager;
    }

    /**
     * Shows the page saying the user is logged out of the product and of the identity provider
     * with the given id, with a link back to the product.
     */
    public void dispatchToLogoutConfirmed(HttpServletRequest req, HttpServletResponse res, String idpId) throws IOException {
        // Content type and headers are set before render calls getWriter, because they cannot
        // change once the body starts to be written.
        res.setContentType("text/html");
        // Keeps the browser from serving a cached copy of this page.
        res.setHeader("Cache-Control", "private, max-age=0, no-cache");
        Map<String, Object> model = new HashMap<>();
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        // The web resource key is the plug-in key followed by ":entrypoint-atlaskerb".
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        IdpConfiguration idp = idpConfManager.getIdentityProviderById(idpId);
        // When no provider has this id, the page shows the raw id instead of a name.
        model.put("idp", idp == null ? idpId : idp.getName());
        model.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        model.put("displayName", applicationProperties.getDisplayName());
        renderer.render("templates/saml/logout-confirmed.vm", model, res.getWriter());
    }
}
