/*
 * Runs the inactive-user cleanup on the host app, either as a scheduler job through runJob or as a
 * plain Runnable through run, and records its progress in the host app's cleanup status. Each
 * entry point checks for RUNNING and sets it in one step while holding the host app's monitor, so
 * across both paths only one cleanup starts at a time. The cleanup is then called with a null
 * first argument, DryRunAttributes(false, false), the current time and a fresh random UUID string,
 * and the status ends as SUCCESS or FAILED. runJob reports a clash as an aborted response, while
 * run throws instead.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.config.ConfigurationException;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.DateTime;
import org.obredor.atlaskerb.InactiveUserCleaner;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserCleanupJobRunner implements JobRunner, Runnable {

    /**
     * Class.toString() includes the "class " prefix, so the key reads "class
     * org.obredor.atlaskerb.jobs.UserCleanupJobRunner.job". Changing this expression changes the
     * key the scheduler has stored.
     */
    public final static JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UserCleanupJobRunner.class+".job");
    private static final Logger log = LoggerFactory.getLogger(UserCleanupJobRunner.class);

    /**
     * The cleanup status stored in this object is what the two entry points coordinate through,
     * and the object itself is the lock they share.
     */
    private final HostApp hostApp;

    @Inject
    public UserCleanupJobRunner(HostAppFactory hostAppFactory) {
        // The factory is asked once, so every run of this instance works on the same HostApp and
        // locks the same monitor.
        this.hostApp = hostAppFactory.getInstance();
    }

    public UserCleanupJobRunner(HostApp hostApp) {
        this.hostApp = hostApp;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            // The status is read before the lock is taken, so the value logged here can differ
            // from the one checked inside the block.
            log.info(String.format("UserCleanup: Starting scheduled run, previous CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));

            // makes sure that we don't fire off multiple cleanups if one is already running. The
            // check and the RUNNING status are one step under the host app's lock, which run()
            // takes as well.
            synchronized (hostApp) {
                if (hostApp.getUserCleanupExecuteStatus()==InactiveUserCleaner.CleanupStatus.RUNNING) {
                    log.warn(String.format("UserCleanup: Scheduled run did not start since a cleanup is already running, CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));
                    // Returning from inside the try skips the catch below, so the status of the
                    // cleanup already in progress stays RUNNING.
                    return JobRunnerResponse.aborted("Cleanup already running");
                }
                hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.RUNNING);
            }

            // Runs outside the lock, so the monitor is held only for the status check; a second
            // start during this call sees RUNNING and stops.
            hostApp.cleanupInactiveUsers(null, new DryRunAttributes(false, false), DateTime.now(), UUID.randomUUID().toString());
        } catch (ConfigurationException | RuntimeException e) {
            // A ConfigurationException or RuntimeException from the cleanup ends here as a failed
            // scheduler response instead of propagating to the scheduler.
            hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.FAILED);
            log.error(String.format("UserCleanup: Scheduled run failed, current CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));
            return JobRunnerResponse.failed(e);
        }
        // Reached only when the cleanup returned without an exception.
        hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.SUCCESS);
        log.info(String.format("UserCleanup: Scheduled run succeeded, current CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));
        return JobRunnerResponse.success();
    }

    @Override
    public void run() {
        try {
            log.info(String.format("UserCleanup: Starting run, current CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));

            synchronized (hostApp) {
                if (hostApp.getUserCleanupExecuteStatus()== InactiveUserCleaner.CleanupStatus.RUNNING) {
                    // The outer catch handles only ConfigurationException, so this exception
                    // reaches the caller of run() directly.
                    throw new RuntimeException("Couldn't start cleanup, another cleanup already running");
                }
                hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.RUNNING);
            }
            try {
                hostApp.cleanupInactiveUsers(null, new DryRunAttributes(false, false), DateTime.now(), UUID.randomUUID().toString());
            } catch (RuntimeException e) {
                // Only this run's own failure: a clash above leaves the running cleanup's status.
                hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.FAILED);
                throw e;
            }
            // Logged before SUCCESS is set below.
            log.info(String.format("UserCleanup: Finished run, current CleanupStatus is %s", hostApp.getUserCleanupExecuteStatus().toString()));
        } catch (ConfigurationException e) {
            hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.FAILED);
            // run() cannot declare checked exceptions, so the configuration failure is rethrown
            // unchecked after FAILED is recorded.
            throw new RuntimeException(e);
        }
        // Reached only when neither the clash check nor the cleanup threw.
        hostApp.setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus.SUCCESS);
    }
}
