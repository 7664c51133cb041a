// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.directory;

import java.util.Map;
import java.util.Set;

/** A directory implementation with its configuration attributes (such as "ldap.password"). */
public interface RemoteDirectory {
    Set<String> getKeys();

    String getValue(String key);

    /** Replaces all attributes by these. */
    void setAttributes(Map<String, String> attributes);
}
