// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.pluginsettings;

/** Stored settings; a value is a String, a List of Strings or a Map of Strings to Strings. */
public interface PluginSettings {
    /** The value, or null. */
    Object get(String key);

    /** Stores the value (null removes it); answers the value it replaced. */
    Object put(String key, Object value);

    /** Answers the value it removed. */
    Object remove(String key);
}
