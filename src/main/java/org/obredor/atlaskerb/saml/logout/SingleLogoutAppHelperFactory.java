/*
 * Spring component that builds a single SingleLogoutAppHelper from the host's template renderer
 * and application properties and the plug-in's IdpConfManager. Every getInstance call returns that
 * same instance.
 */
package org.obredor.atlaskerb.saml.logout;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import javax.inject.Inject;

import org.obredor.atlaskerb.saml.IdpConfManager;
import org.springframework.stereotype.Component;

/**
 * Builds the one SingleLogoutAppHelper of the plug-in.
 */
@Component
public class SingleLogoutAppHelperFactory {
    private final SingleLogoutAppHelper helper;

    @Inject
    public SingleLogoutAppHelperFactory(@ComponentImport TemplateRenderer renderer,
                                        @ComponentImport ApplicationProperties applicationProperties,
                                        IdpConfManager idpConfManager) {
        this.helper = new SingleLogoutAppHelper(renderer, applicationProperties, idpConfManager);
    }

    public SingleLogoutAppHelper getInstance() {
        return helper;
    }
}
