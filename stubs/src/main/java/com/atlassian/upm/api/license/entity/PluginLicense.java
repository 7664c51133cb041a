// Stand-in for the host's API (UPM): only the members this plug-in calls.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    /** Whether the licence allows the plug-in to be used now. */
    boolean isValid();
}
