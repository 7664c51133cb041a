// Stand-in for the host's API (Atlassian Scheduler): only the members this plug-in calls.
package com.atlassian.scheduler;

import java.util.Date;

/** One run of a job, handed to its runner. */
public interface JobRunnerRequest {
    Date getStartTime();
}
