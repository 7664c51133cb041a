// Stand-in for the host's API (Atlassian Scheduler): only the members this plug-in calls.
package com.atlassian.scheduler;

public interface JobRunner {
    /** Runs the job once; null counts as success. */
    JobRunnerResponse runJob(JobRunnerRequest request);
}
