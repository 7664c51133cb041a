// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

/** A user of one directory; getName() is the username. */
public interface User extends Principal {
    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getDisplayName();
}
