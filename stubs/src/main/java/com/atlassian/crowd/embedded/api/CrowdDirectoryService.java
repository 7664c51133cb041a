// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdDirectoryService {
    /** The host's directories in their order of precedence. */
    List<Directory> findAllDirectories();

    /** The directory with this id, or null. */
    Directory findDirectoryById(long directoryId);
}
