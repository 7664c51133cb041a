// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.directory.loader;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.Directory;

public interface DbCachingRemoteDirectoryInstanceLoader {
    /** The caching implementation (a DbCachingRemoteDirectory) of this configured directory. */
    RemoteDirectory getDirectory(Directory directory);
}
