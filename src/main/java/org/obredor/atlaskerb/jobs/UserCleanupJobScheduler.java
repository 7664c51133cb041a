/*
 * Spring calls afterPropertiesSet after injecting the scheduler service and the runner. It
 * registers the runner under its key, then schedules a job by that key under an id fixed to the
 * runner's class name. Any SchedulerServiceException escapes and fails bean setup.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Registers UserCleanupJobRunner with the product's scheduler when the plug-in starts, and
 * schedules it: first shortly after the start, then daily.
 */
@Component
public class UserCleanupJobScheduler implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(UserCleanupJobScheduler.class);
    private static final JobId JOB_ID = JobId.of(UserCleanupJobRunner.class.getName());
    /**
     * Five seconds in milliseconds, the unit Schedule expects; the log line converts it back,
     * giving "first run in 5 s".
     */
    private static final long FIRST_RUN_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);

    private final SchedulerService schedulerService;
    private final UserCleanupJobRunner userCleanupJobRunner;

    @Inject
    public UserCleanupJobScheduler(@ComponentImport SchedulerService schedulerService, UserCleanupJobRunner userCleanupJobRunner) {
        this.schedulerService = schedulerService;
        this.userCleanupJobRunner = userCleanupJobRunner;
    }

    @Override
    public void afterPropertiesSet() throws SchedulerServiceException {
        // Registration comes before scheduling, so the key in the job config names a runner the
        // scheduler already knows.
        schedulerService.registerJobRunner(UserCleanupJobRunner.JOB_RUNNER_KEY, userCleanupJobRunner);
        // Interval of one day (86,400,000 ms), starting at the current time plus the delay, which
        // is recomputed at each start.
        schedulerService.scheduleJob(JOB_ID, JobConfig.forJobRunnerKey(UserCleanupJobRunner.JOB_RUNNER_KEY)
                .withSchedule(Schedule.forInterval(TimeUnit.DAYS.toMillis(1), new Date(System.currentTimeMillis() + FIRST_RUN_DELAY_MILLIS))));
        log.info("UserCleanup: scheduled daily, first run in {} s", TimeUnit.MILLISECONDS.toSeconds(FIRST_RUN_DELAY_MILLIS));
    }
}
