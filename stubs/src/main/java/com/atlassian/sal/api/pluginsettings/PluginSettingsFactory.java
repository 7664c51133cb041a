// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    /** The settings shared by the whole product. */
    PluginSettings createGlobalSettings();
}
