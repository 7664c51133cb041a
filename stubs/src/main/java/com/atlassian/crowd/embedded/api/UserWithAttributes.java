// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

public interface UserWithAttributes extends User {
    /** The attribute's value, or null when the user has none (for example "login.lastLoginMillis"). */
    String getValue(String key);
}
