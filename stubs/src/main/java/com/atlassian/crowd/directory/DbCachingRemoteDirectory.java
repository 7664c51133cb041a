// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.directory;

import java.util.Map;
import java.util.Set;

/** The host's local cache in front of a remote directory; its attributes are those of the remote one. */
public class DbCachingRemoteDirectory implements RemoteDirectory {
    private final RemoteDirectory authoritativeDirectory;

    public DbCachingRemoteDirectory(RemoteDirectory authoritativeDirectory) {
        this.authoritativeDirectory = authoritativeDirectory;
    }

    /** The remote directory this cache is filled from. */
    public RemoteDirectory getAuthoritativeDirectory() {
        return authoritativeDirectory;
    }

    @Override
    public Set<String> getKeys() {
        return authoritativeDirectory.getKeys();
    }

    @Override
    public String getValue(String key) {
        return authoritativeDirectory.getValue(key);
    }

    @Override
    public void setAttributes(Map<String, String> attributes) {
        authoritativeDirectory.setAttributes(attributes);
    }
}
