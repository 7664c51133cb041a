// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.Directory;

public final class SynchronisableDirectoryProperties {
    /** Directory attribute holding the name of a {@link SyncGroupMembershipsAfterAuth} value. */
    public static final String SYNC_GROUP_MEMBERSHIP_AFTER_AUTH = "crowd.sync.group.membership.after.auth";

    private SynchronisableDirectoryProperties() {
    }

    /** Whether a remote directory updates a user's group memberships after each authentication. */
    public enum SyncGroupMembershipsAfterAuth {
        NEVER, ALWAYS;

        /** The directory's setting; NEVER when it has none. */
        public static SyncGroupMembershipsAfterAuth forDirectory(Directory directory) {
            String value = directory.getAttributes().get(SYNC_GROUP_MEMBERSHIP_AFTER_AUTH);
            return value == null ? NEVER : valueOf(value.trim().toUpperCase());
        }
    }
}
