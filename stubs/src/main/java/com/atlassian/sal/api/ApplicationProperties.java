// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api;

import java.io.File;

public interface ApplicationProperties {
    /** The product's base URL, without a trailing slash. */
    String getBaseUrl(UrlMode urlMode);

    /** The product's name, such as "JIRA" or "Confluence". */
    String getDisplayName();

    String getVersion();

    /** The product's home directory, where it and its plug-ins keep their files. */
    File getHomeDirectory();
}
