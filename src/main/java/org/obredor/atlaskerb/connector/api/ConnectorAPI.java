package org.obredor.atlaskerb.connector.api;

import java.util.Set;

import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;

/**
 * Reads a connector directory's users, groups and memberships. Each method pages through the
 * remote directory and hands every item to the handler. A remote failure is thrown as
 * {@link ConnectorApiException}.
 */
public interface ConnectorAPI {

    void findAllUsers(UserHandler userHandler) throws InterruptedException;

    void findAllGroups(GroupHandler groupHandler) throws InterruptedException;

    /**
     * One membership per included group, holding only included users. With useNestedGroups the
     * users of included subgroups are added to their parents.
     */
    void findAllMemberships(Set<UserItem> includedUsers, Set<GroupItem> includedGroups, MembershipHandler membershipHandler, boolean useNestedGroups) throws InterruptedException;
}
