// Stand-in for the host's API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.List;

public interface UserDetailsManager {
    /** Names of the groups of profile fields, in display order. */
    List<String> getProfileGroups();

    List<String> getProfileKeys(String group);

    String getStringProperty(User user, String key);

    void setStringProperty(User user, String key, String value);
}
