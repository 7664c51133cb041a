// Stand-in for the host's API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.event.events.user;

import com.atlassian.user.User;

public class UserCreateEvent {
    private final Object source;
    private final User user;

    public UserCreateEvent(Object source, User user) {
        this.source = source;
        this.user = user;
    }

    @Override
    public String toString() {
        return "UserCreateEvent[user=" + user.getName() + ", source=" + source.getClass().getName() + "]";
    }
}
