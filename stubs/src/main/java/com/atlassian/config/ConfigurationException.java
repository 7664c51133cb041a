// Stand-in for the host's API (Atlassian Config): only the members this plug-in calls.
package com.atlassian.config;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
