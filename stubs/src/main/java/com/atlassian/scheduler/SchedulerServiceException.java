// Stand-in for the host's API (Atlassian Scheduler): only the members this plug-in calls.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
