// Stand-in for the host's API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface ConfluenceUser extends User {
}
