// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.model.group;

import com.atlassian.crowd.embedded.api.Group;

/** A group to add through the CrowdService. */
public class GroupTemplate implements Group {
    private final String name;

    public GroupTemplate(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
