// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.embedded.api.User;

/** A user to add or update through the CrowdService. */
public class UserTemplate implements User {
    private final String name;
    private final long directoryId;
    private String displayName;
    private String emailAddress;
    private boolean active = true;

    public UserTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    public UserTemplate(User user) {
        this(user.getName(), user.getDirectoryId());
        this.displayName = user.getDisplayName();
        this.emailAddress = user.getEmailAddress();
        this.active = user.isActive();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
