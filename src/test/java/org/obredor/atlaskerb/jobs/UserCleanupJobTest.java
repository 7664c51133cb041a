package org.obredor.atlaskerb.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.JobRunnerResponse.RunOutcome;

import examplehost.ExampleHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obredor.atlaskerb.InactiveUserCleaner.CleanupStatus;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;

/**
 * The scheduled cleanup of inactive users on the example host: users who last logged in a year ago
 * ("dormant"), yesterday ("recent") and never ("never"), with an inactivity period of 30 days.
 */
public class UserCleanupJobTest {

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static ExampleHost jira;
    private static ExampleHost confluence;
    private static ExampleHost rulesHost;

    @BeforeClass
    public static void startHosts() throws Exception {
        jira = start("jira");
        confluence = start("confluence");
        rulesHost = start("jira");
        for (ExampleHost host : List.of(jira, confluence, rulesHost)) {
            long deadline = System.currentTimeMillis() + 60_000;
            while (hostApp(host).getUserCleanupExecuteStatus() == CleanupStatus.NOT_RUN
                    || hostApp(host).getUserCleanupExecuteStatus() == CleanupStatus.RUNNING) {
                assertTrue("no scheduled cleanup within a minute", System.currentTimeMillis() < deadline);
                Thread.sleep(100);
            }
        }
    }

    private static ExampleHost start(String product) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray users = new JSONArray()
                .put(new JSONObject().put("name", "dormant").put("attributes", new JSONObject().put("login.lastLoginMillis", now - TimeUnit.DAYS.toMillis(365))))
                .put(new JSONObject().put("name", "recent").put("attributes", new JSONObject().put("login.lastLoginMillis", now - TimeUnit.DAYS.toMillis(1))))
                .put(new JSONObject().put("name", "never"));
        File dataFile = tmp.newFile();
        Files.writeString(dataFile.toPath(), new JSONObject().put("users", users).toString());
        File home = tmp.newFolder();
        Files.writeString(new File(home, "plugin-settings.properties").toPath(), "userCleanupInactivityDays=30\n");
        return ExampleHost.start(product, home, 0, dataFile, null);
    }

    @AfterClass
    public static void stopHosts() throws Exception {
        for (ExampleHost host : new ExampleHost[]{jira, confluence, rulesHost}) {
            if (host != null) {
                host.stop();
            }
        }
    }

    private static HostApp hostApp(ExampleHost host) {
        return host.getContext().getBean(HostAppFactory.class).getInstance();
    }

    private static boolean isActive(ExampleHost host, String username) {
        return host.getContext().getBean(CrowdService.class).getUser(username).isActive();
    }

    @Test
    public void scheduledRunDeactivatesUsersPastTheInactivityPeriod() {
        assertEquals(CleanupStatus.SUCCESS, hostApp(jira).getUserCleanupExecuteStatus());
        assertFalse(isActive(jira, "dormant"));
        assertTrue(isActive(jira, "recent"));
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
        UserCleanupJobRunner runner = rulesHost.getContext().getBean(UserCleanupJobRunner.class);
        PluginSettings settings = rulesHost.getContext().getBean(PluginSettingsFactory.class).createGlobalSettings();
        hostApp.setUserActive("dormant", true);

        assertEquals(List.of("dormant"), hostApp.cleanupInactiveUsers(null, new DryRunAttributes(true, true), DateTime.now(), "dry-run"));
        assertTrue(isActive(rulesHost, "dormant"));

        hostApp.setUserCleanupExecuteStatus(CleanupStatus.RUNNING);
        assertEquals(RunOutcome.ABORTED, runner.runJob(Date::new).getRunOutcome());
        assertEquals(CleanupStatus.RUNNING, hostApp.getUserCleanupExecuteStatus());
        assertTrue(isActive(rulesHost, "dormant"));

        hostApp.setUserCleanupExecuteStatus(CleanupStatus.SUCCESS);
        settings.remove("userCleanupInactivityDays");
        assertEquals(RunOutcome.SUCCESS, runner.runJob(Date::new).getRunOutcome());
        assertTrue(isActive(rulesHost, "dormant"));

        settings.put("userCleanupInactivityDays", "a month");
        assertEquals(RunOutcome.FAILED, runner.runJob(Date::new).getRunOutcome());
        assertEquals(CleanupStatus.FAILED, hostApp.getUserCleanupExecuteStatus());
        assertTrue(isActive(rulesHost, "dormant"));
    }
}
