package org.obredor.atlaskerb.identityproviders;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The groups of one login: every group the response names, the state of each managed group, and
 * the response's groups that are unmanaged or unknown to the product. ResponseEvaluator fills it;
 * the set methods then apply it to the user through the host application.
 */
public class GroupEvaluation {
    private static final Logger log = LoggerFactory.getLogger(GroupEvaluation.class);

    private Set<String> allIdpGroupNames = new HashSet<>();
    private final List<GroupResult> managedGroups = new ArrayList<>();
    private final Set<String> unmanagedIdpGroups = new TreeSet<>();
    private final Set<String> unknownIdpGroups = new TreeSet<>();

    public Set<String> getAllIdpGroupNames() {
        return allIdpGroupNames;
    }

    public void setAllIdpGroupNames(Set<String> allIdpGroupNames) {
        this.allIdpGroupNames = allIdpGroupNames;
    }

    public List<GroupResult> getManagedGroups() {
        return managedGroups;
    }

    public void addManagedGroups(GroupResult groupResult) {
        managedGroups.add(groupResult);
    }

    public Set<String> getUnmanagedIdpGroups() {
        return unmanagedIdpGroups;
    }

    public void addUnmanagedIdpGroup(String groupName) {
        unmanagedIdpGroups.add(groupName);
    }

    public Set<String> getUnknownIdpGroups() {
        return unknownIdpGroups;
    }

    public void addUnknownIdpGroup(String groupName) {
        unknownIdpGroups.add(groupName);
    }

    /**
     * Used when every incoming group is created: the user joins each group of the response that
     * exists in the product and, with removeNonIdpGroups, leaves every other group except the
     * default groups. Returns true when a change failed, so the caller stops the login.
     */
    public boolean syncUserIdpGroups(HostApp hostApp, Principal principal, boolean removeNonIdpGroups, Set<String> defaultGroups) {
        final String username = principal.getName();
        boolean failed = false;
        for (String group : allIdpGroupNames) {
            if (hostApp.isExistingGroup(group) && !hostApp.isUserInGroup(username, group)) {
                failed |= !change(() -> hostApp.addUserToGroup(username, group), "adding", username, group);
            }
        }
        if (removeNonIdpGroups) {
            for (String group : new ArrayList<>(hostApp.getGroupNamesForUser(username))) {
                if (!allIdpGroupNames.contains(group) && !defaultGroups.contains(group)) {
                    failed |= !change(() -> hostApp.removeUserFromGroup(username, group), "removing", username, group);
                }
            }
        }
        return failed;
    }

    /**
     * Adds the user to each existing managed group the response names and removes them from each
     * managed group it does not name, unless that group is one of the default groups. Returns true
     * when every change succeeded.
     */
    public boolean setManagedGroups(HostApp hostApp, Principal principal, Set<String> defaultGroups) {
        final String username = principal.getName();
        boolean succeeded = true;
        for (GroupResult group : managedGroups) {
            if (group.isIdpGroupMember() && !group.isUserMember() && hostApp.isExistingGroup(group.getName())) {
                succeeded &= change(() -> hostApp.addUserToGroup(username, group.getName()), "adding", username, group.getName());
            } else if (!group.isIdpGroupMember() && group.isUserMember() && !defaultGroups.contains(group.getName())) {
                succeeded &= change(() -> hostApp.removeUserFromGroup(username, group.getName()), "removing", username, group.getName());
            }
        }
        return succeeded;
    }

    /**
     * Adds the user to each default group that exists and does not already hold them. Returns true
     * when every change succeeded.
     */
    public boolean setDefaultGroups(HostApp hostApp, Principal principal, Set<String> defaultGroups) {
        final String username = principal.getName();
        boolean succeeded = true;
        for (String group : defaultGroups) {
            if (hostApp.isExistingGroup(group) && !hostApp.isUserInGroup(username, group)) {
                succeeded &= change(() -> hostApp.addUserToGroup(username, group), "adding", username, group);
            }
        }
        return succeeded;
    }

    private static boolean change(Runnable change, String action, String username, String group) {
        try {
            change.run();
            return true;
        } catch (RuntimeException e) {
            log.error("Failed {} user {} in group {}", action, username, group, e);
            return false;
        }
    }
}
