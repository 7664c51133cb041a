package org.obredor.atlaskerb;

/**
 * The plug-in's key, as the product knows it (servlet URLs and web resources are named by it).
 */
public class PluginKey {
    private static final String PLUGIN_KEY = "no.obredor.kerberosauth.kerberosauth-plugin";

    public static String getPluginKey() {
        return PLUGIN_KEY;
    }
}
