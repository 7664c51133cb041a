// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.util.Map;
import java.util.Set;

public interface Directory {
    Long getId();

    String getName();

    DirectoryType getType();

    Map<String, String> getAttributes();

    Set<OperationType> getAllowedOperations();
}
