// Stand-in for the host's API (Atlassian Scheduler): only the members this plug-in calls.
package com.atlassian.scheduler.config;

/** What a scheduled job runs (the runner registered under its key) and when. */
public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private final Schedule schedule;

    private JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule) {
        this.jobRunnerKey = jobRunnerKey;
        this.schedule = schedule;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, null);
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, schedule);
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
