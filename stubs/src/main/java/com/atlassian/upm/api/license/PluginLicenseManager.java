// Stand-in for the host's API (UPM): only the members this plug-in calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    /** The licence of this plug-in, none when it has none. */
    Option<PluginLicense> getLicense();
}
