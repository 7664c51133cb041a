// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.exception.UserAlreadyExistsException;

/**
 * The host's users and groups over all its directories. A username found in several directories
 * is the one of the first directory (in the order of {@link CrowdDirectoryService#findAllDirectories()}).
 */
public interface CrowdService {
    /** The user with this name (case-insensitive), or null. */
    User getUser(String name);

    UserWithAttributes getUserWithAttributes(String name);

    /** All users ({@code User.class}) or all groups ({@code Group.class}). */
    <T> Iterable<T> search(Class<T> entityType);

    /** The group with this name (case-insensitive), or null. */
    Group getGroup(String name);

    boolean isUserMemberOfGroup(String userName, String groupName);

    /** Adds the user to the directory {@link User#getDirectoryId()} names; a null credential gives a user who cannot log in with a password. */
    User addUser(User user, String credential) throws UserAlreadyExistsException;

    /** Stores the display name, email address and active flag of this user of the given directory. */
    User updateUser(User user);

    Group addGroup(Group group);

    void addUserToGroup(User user, Group group);

    void removeUserFromGroup(User user, Group group);
}
