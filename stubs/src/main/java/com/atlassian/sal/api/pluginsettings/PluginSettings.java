// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.pluginsettings;

/** Stored settings; this plug-in keeps only String values. */
public interface PluginSettings {
    /** The value, or null. */
    Object get(String key);

    /** Stores the value (null removes it); answers the value it replaced. */
    Object put(String key, Object value);

    /** Answers the value it removed. */
    Object remove(String key);
}
