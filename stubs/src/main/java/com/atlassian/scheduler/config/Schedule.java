// Stand-in for the host's API (Atlassian Scheduler): only the members this plug-in calls.
package com.atlassian.scheduler.config;

import java.util.Date;

/** When a job runs: first at firstRunTime (now if null), then every intervalInMillis. */
public final class Schedule {
    private final long intervalInMillis;
    private final Date firstRunTime;

    private Schedule(long intervalInMillis, Date firstRunTime) {
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime;
    }

    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(intervalInMillis, firstRunTime);
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    public Date getFirstRunTime() {
        return firstRunTime;
    }
}
