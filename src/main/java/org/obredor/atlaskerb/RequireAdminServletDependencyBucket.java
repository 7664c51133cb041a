/*
 * Gathers, through a single constructor injection, the components the admin servlets need. Four of
 * them are imported from the host product (@ComponentImport) and the others are the plug-in's own.
 * The fields are final and set only in the constructor, and each getter returns the injected
 * instance as it is. A servlet takes the bucket and reads only what it uses; RequireAdminServlet,
 * for example, takes the user manager, the renderer and an adapter from the factory.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.inject.Inject;

import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.springframework.stereotype.Component;

/**
 * The dependencies shared by the admin servlets, so that each servlet takes one constructor
 * parameter for them.
 */
@Component
public class RequireAdminServletDependencyBucket {

    /**
     * RequireAdminServlet uses this for getRemoteUsername and isSystemAdmin, the two checks made
     * before any admin page runs.
     */
    private final UserManager userManager;
    /**
     * Subclasses of RequireAdminServlet reach this through its getTemplateRenderer.
     */
    private final TemplateRenderer templateRenderer;
    private final ApplicationProperties applicationProperties;
    private final PluginLicenseManager pluginLicenseManager;
    /**
     * This holds the factory rather than an adapter; the caller decides when to call getInstance.
     */
    private final HostAppFactory hostAppFactory;
    private final IdpConfManager idpConfManager;
    /**
     * This holds the general settings (flags, error page message, proxy header, cleanup period);
     * its asJson lists every stored key, with "" where no text is stored.
     */
    private final KerbConfManager kerbConfManager;
    private final ConnectorConfManager connectorConfManager;
    private final ScimConfManager scimConfManager;
    private final UserLookupService userLookupService;
    private final OidcLibWrapper oidcLibWrapper;

    @Inject
    public RequireAdminServletDependencyBucket(@ComponentImport UserManager userManager,
                                               @ComponentImport TemplateRenderer templateRenderer,
                                               @ComponentImport ApplicationProperties applicationProperties,
                                               @ComponentImport PluginLicenseManager pluginLicenseManager,
                                               HostAppFactory hostAppFactory,
                                               IdpConfManager idpConfManager,
                                               KerbConfManager kerbConfManager,
                                               ConnectorConfManager connectorConfManager,
                                               ScimConfManager scimConfManager,
                                               UserLookupService userLookupService,
                                               OidcLibWrapper oidcLibWrapper) {
        this.userManager = userManager;
        this.templateRenderer = templateRenderer;
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;
        this.hostAppFactory = hostAppFactory;
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
        this.connectorConfManager = connectorConfManager;
        this.scimConfManager = scimConfManager;
        this.userLookupService = userLookupService;
        this.oidcLibWrapper = oidcLibWrapper;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }

    /**
     * SafeRedirect reads the canonical base URL from this same type when it checks redirect
     * targets.
     */
    public ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    /**
     * RequireAdminServlet calls getInstance on this once, in its constructor, and keeps that
     * adapter.
     */
    public HostAppFactory getHostAppFactory() {
        return hostAppFactory;
    }

    public IdpConfManager getIdpConfManager() {
        return idpConfManager;
    }

    /**
     * Kerberos, login routing and cleanup flags are on only when their stored value is "true".
     */
    public KerbConfManager getKerbConfManager() {
        return kerbConfManager;
    }

    public ConnectorConfManager getConnectorConfManager() {
        return connectorConfManager;
    }

    public ScimConfManager getScimConfManager() {
        return scimConfManager;
    }

    /**
     * Like the other getters, this returns the injected instance without wrapping it.
     */
    public UserLookupService getUserLookupService() {
        return userLookupService;
    }

    public OidcLibWrapper getOidcLibWrapper() {
        return oidcLibWrapper;
    }
}
