// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    CREATE_USER, UPDATE_USER, UPDATE_GROUP
}
