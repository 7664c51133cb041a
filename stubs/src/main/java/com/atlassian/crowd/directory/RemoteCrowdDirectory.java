// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.service.client.CrowdClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A directory whose users live on a remote Crowd server, reached through its client. */
public class RemoteCrowdDirectory implements RemoteDirectory {
    private final Map<String, String> attributes = new HashMap<>();
    private final CrowdClient crowdClient;

    public RemoteCrowdDirectory(Map<String, String> attributes, CrowdClient crowdClient) {
        this.attributes.putAll(attributes);
        this.crowdClient = crowdClient;
    }

    public CrowdClient getCrowdClient() {
        return crowdClient;
    }

    @Override
    public synchronized Set<String> getKeys() {
        return Set.copyOf(attributes.keySet());
    }

    @Override
    public synchronized String getValue(String key) {
        return attributes.get(key);
    }

    @Override
    public synchronized void setAttributes(Map<String, String> attributes) {
        this.attributes.clear();
        this.attributes.putAll(attributes);
    }
}
