// Stand-in for the host (example host): the product's scheduler - runs the job runner registered
// under each job's key on the job's interval schedule, in memory, on one background thread.
package examplehost;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * A job whose runner is not registered when its time comes is skipped for that run. The thread
 * stops when the host's Spring context closes.
 */
public class HostScheduler implements SchedulerService, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(HostScheduler.class);

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "example-host-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
        log.info("Registered job runner {}", jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        Schedule schedule = jobConfig.getSchedule();
        long delay = schedule.getFirstRunTime() == null ? 0 : Math.max(0, schedule.getFirstRunTime().getTime() - System.currentTimeMillis());
        ScheduledFuture<?> previous;
        try {
            // An interval of 0 makes scheduleAtFixedRate throw IllegalArgumentException, which is
            // not caught here, whereas Atlassian's scheduler reads a zero interval as a job that
            // runs only once.
            previous = jobs.put(jobId, executor.scheduleAtFixedRate(() -> run(jobId, jobConfig.getJobRunnerKey()),
                    delay, schedule.getIntervalInMillis(), TimeUnit.MILLISECONDS));
        } catch (RejectedExecutionException e) {
            throw new SchedulerServiceException("Cannot schedule job " + jobId + ": the scheduler has stopped", e);
        }
        if (previous != null) {
            previous.cancel(false);
        }
        log.info("Scheduled job {} ({}): first run in {} ms, then every {} ms", jobId, jobConfig.getJobRunnerKey(), delay, schedule.getIntervalInMillis());
    }

    private void run(JobId jobId, JobRunnerKey jobRunnerKey) {
        JobRunner runner = runners.get(jobRunnerKey);
        if (runner == null) {
            log.warn("Job {} skipped: no job runner registered under {}", jobId, jobRunnerKey);
            return;
        }
        Date startTime = new Date();
        try {
            JobRunnerResponse response = runner.runJob(() -> startTime);
            log.info("Job {} finished: {}", jobId, response == null ? JobRunnerResponse.RunOutcome.SUCCESS : response);
        } catch (RuntimeException e) {
            // Caught so that the job keeps its schedule.
            log.error("Job {} failed", jobId, e);
        }
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }
}
