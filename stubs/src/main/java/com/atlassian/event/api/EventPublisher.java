// Stand-in for the host's API (Atlassian Event): only the members this plug-in calls.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);
}
