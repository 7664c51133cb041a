/*
 * Checks the scheduled cleanup of inactive users on three hosts: a "jira" host and a "confluence"
 * host that are left to the scheduler, and a second "jira" host, rulesHost, on which the tests
 * call the runner and HostApp directly. host() seeds each one with three users whose last login is
 * set relative to the moment the host is built, and with an inactivity period in
 * plugin-settings.properties. awaitTheScheduledRuns blocks until each host's cleanup status has
 * left NOT_RUN and RUNNING, so every test reads a finished scheduled run. The last test swaps
 * HostApp for a proxy to make the cleanup throw.
 */
package org.obredor.atlaskerb.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.JobRunnerResponse.RunOutcome;

import examplehost.HostRule;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.obredor.atlaskerb.InactiveUserCleaner.CleanupStatus;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;

/**
 * The scheduled cleanup of inactive users on the example host: users who last logged in a year ago
 * ("dormant"), yesterday ("recent") and never ("never"), with an inactivity period of 30 days.
 */
public class UserCleanupJobTest {

    /**
     * Class rules: the three hosts are started once and shared by all tests.
     */
    @ClassRule
    public static final HostRule jira = host("jira");
    @ClassRule
    public static final HostRule confluence = host("confluence");
    /**
     * A separate host, so that reactivating users and changing settings here leaves the "jira"
     * outcome checks untouched.
     */
    @ClassRule
    public static final HostRule rulesHost = host("jira");

    private static HostRule host(String product) {
        // Taken once per host: dormant lies 365 days before it and recent 1 day, well on either
        // side of the 30-day period; never has no login attribute at all.
        long now = System.currentTimeMillis();
        JSONArray users = new JSONArray()
                .put(new JSONObject().put("name", "dormant").put("attributes", new JSONObject().put("login.lastLoginMillis", now - TimeUnit.DAYS.toMillis(365))))
                .put(new JSONObject().put("name", "recent").put("attributes", new JSONObject().put("login.lastLoginMillis", now - TimeUnit.DAYS.toMillis(1))))
                .put(new JSONObject().put("name", "never"));
        return new HostRule(product, new JSONObject().put("users", users).toString())
                .withFile("plugin-settings.properties", "userCleanupInactivityDays=30\n");
    }

    @BeforeClass
    public static void awaitTheScheduledRuns() throws InterruptedException {
        for (HostRule host : List.of(jira, confluence, rulesHost)) {
            // Each host gets up to 60 seconds, polled every 100 ms; once the deadline passes, the
            // assertion fails the whole class.
            long deadline = System.currentTimeMillis() + 60_000;
            while (hostApp(host).getUserCleanupExecuteStatus() == CleanupStatus.NOT_RUN
                    || hostApp(host).getUserCleanupExecuteStatus() == CleanupStatus.RUNNING) {
                assertTrue("no scheduled cleanup within a minute", System.currentTimeMillis() < deadline);
                Thread.sleep(100);
            }
        }
    }

    private static HostApp hostApp(HostRule host) {
        return host.bean(HostAppFactory.class).getInstance();
    }

    private static boolean isActive(HostRule host, String username) {
        return host.bean(CrowdService.class).getUser(username).isActive();
    }

    @Test
    public void scheduledRunDeactivatesUsersPastTheInactivityPeriod() {
        assertEquals(CleanupStatus.SUCCESS, hostApp(jira).getUserCleanupExecuteStatus());
        assertFalse(isActive(jira, "dormant"));
        assertTrue(isActive(jira, "recent"));
        // A user with no recorded login stays active.
        assertTrue(isActive(jira, "never"));

        // Confluence reads the last login from its login manager, which the example host lacks.
        assertEquals(CleanupStatus.SUCCESS, hostApp(confluence).getUserCleanupExecuteStatus());
        for (String username : List.of("dormant", "recent", "never")) {
            assertTrue(username, isActive(confluence, username));
        }
    }

    @Test
    public void dryRunRefusalNoPeriodAndBadPeriod() throws Exception {
        HostApp hostApp = hostApp(rulesHost);
        UserCleanupJobRunner runner = rulesHost.bean(UserCleanupJobRunner.class);
        PluginSettings settings = rulesHost.bean(PluginSettingsFactory.class).createGlobalSettings();
        // The scheduled run deactivated dormant; reactivating it lets each step below show whether
        // anything touched it.
        hostApp.setUserActive("dormant", true);

        // The dry run lists who would be deactivated, dormant only, without deactivating anyone.
        assertEquals(List.of("dormant"), hostApp.cleanupInactiveUsers(null, new DryRunAttributes(true, true), DateTime.now(), "dry-run"));
        assertTrue(isActive(rulesHost, "dormant"));

        // With a run marked as RUNNING, runJob aborts and leaves the status as it found it.
        hostApp.setUserCleanupExecuteStatus(CleanupStatus.RUNNING);
        assertEquals(RunOutcome.ABORTED, runner.runJob(Date::new).getRunOutcome());
        assertEquals(CleanupStatus.RUNNING, hostApp.getUserCleanupExecuteStatus());
        assertTrue(isActive(rulesHost, "dormant"));

        hostApp.setUserCleanupExecuteStatus(CleanupStatus.SUCCESS);
        // With no period set, the job reports SUCCESS and deactivates no one.
        settings.remove("userCleanupInactivityDays");
        assertEquals(RunOutcome.SUCCESS, runner.runJob(Date::new).getRunOutcome());
        assertTrue(isActive(rulesHost, "dormant"));

        // A period that is not a number makes the job and the status FAILED.
        settings.put("userCleanupInactivityDays", "a month");
        assertEquals(RunOutcome.FAILED, runner.runJob(Date::new).getRunOutcome());
        assertEquals(CleanupStatus.FAILED, hostApp.getUserCleanupExecuteStatus());
        assertTrue(isActive(rulesHost, "dormant"));
    }

    @Test
    public void cleanupThatThrowsLeavesFailedAndAClashLeavesRunning() {
        AtomicReference<CleanupStatus> status = new AtomicReference<>(CleanupStatus.SUCCESS);
        // The proxy answers only the status getter and setter, backed by status; every other
        // HostApp call throws, so the cleanup fails as soon as it reaches the users.
        HostApp failing = (HostApp) Proxy.newProxyInstance(HostApp.class.getClassLoader(), new Class<?>[] {HostApp.class}, (proxy, method, args) -> {
            if (method.getName().equals("getUserCleanupExecuteStatus")) {
                return status.get();
            } else if (method.getName().equals("setUserCleanupExecuteStatus")) {
                status.set((CleanupStatus) args[0]);
                return null;
            }
            throw new IllegalStateException("user directory unavailable");
        });
        UserCleanupJobRunner runner = new UserCleanupJobRunner(failing);
        // runJob turns the exception into a FAILED outcome and sets the status to FAILED.
        assertEquals(RunOutcome.FAILED, runner.runJob(Date::new).getRunOutcome());
        assertEquals(CleanupStatus.FAILED, status.get());

        status.set(CleanupStatus.SUCCESS);
        // run lets the exception through but still leaves FAILED.
        assertThrows(IllegalStateException.class, runner::run);
        assertEquals(CleanupStatus.FAILED, status.get());

        // When a run is already RUNNING, run throws and the status stays RUNNING.
        status.set(CleanupStatus.RUNNING);
        assertThrows(RuntimeException.class, runner::run);
        assertEquals(CleanupStatus.RUNNING, status.get());
    }
}
