package org.obredor.atlaskerb.scim;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import javax.inject.Inject;

import org.json.JSONObject;
import org.obredor.atlaskerb.DebugInfo;
import org.springframework.stereotype.Component;

/**
 * Settings of user provisioning over SCIM, kept in the host's global plug-in settings: whether it
 * is on and the directory it provisions into.
 */
@Component
public class ScimConfManager implements DebugInfo {
    private static final String SCIM_ENABLED = "scimEnabled";
    private static final String SCIM_DIRECTORY_ID = "scimDirectoryId";

    private final PluginSettings settings;

    @Inject
    public ScimConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.settings = pluginSettingsFactory.createGlobalSettings();
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("enabled", "true".equals(settings.get(SCIM_ENABLED)));
        json.put("directoryId", settings.get(SCIM_DIRECTORY_ID) == null ? "" : settings.get(SCIM_DIRECTORY_ID));
        return json;
    }
}
