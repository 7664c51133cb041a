package org.obredor.atlaskerb;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deactivates (never deletes) the active users whose last login is older than the inactivity
 * period in the plug-in's settings. A user with no recorded last login is left as is, and with no
 * period set nobody is deactivated. A dry run only reports whom it would deactivate.
 */
public class InactiveUserCleaner {
    private static final Logger log = LoggerFactory.getLogger(InactiveUserCleaner.class);

    public enum CleanupStatus {
        NOT_RUN,
        RUNNING,
        SUCCESS,
        FAILED
    }

    private final HostApp hostApp;
    private final CrowdService crowdService;
    private final KerbConfManager kerbConfManager;

    public InactiveUserCleaner(HostApp hostApp, CrowdService crowdService, KerbConfManager kerbConfManager) {
        this.hostApp = hostApp;
        this.crowdService = crowdService;
        this.kerbConfManager = kerbConfManager;
    }

    /**
     * Returns the names of the users deactivated (in a dry run: who would be). initiatedBy is the
     * admin who started the run, null for the scheduled job. An unusable inactivity period, or
     * users that could not be read or deactivated, make the run fail with ConfigurationException
     * (after every other user has been handled).
     */
    public List<String> cleanup(String initiatedBy, DryRunAttributes dryRunAttributes, DateTime now, String runId) throws ConfigurationException {
        String runBy = Option.of(initiatedBy).getOrElse("scheduler");
        Option<Integer> inactivityDays = kerbConfManager.getUserCleanupInactivityDays();
        List<String> deactivated = new ArrayList<>();
        if (inactivityDays.isEmpty()) {
            log.info("UserCleanup {}: no inactivity period set, nobody is deactivated (run by {})", runId, runBy);
            return deactivated;
        }
        long lastLoginLimit = now.minusDays(inactivityDays.get()).getMillis();
        String action = dryRunAttributes.isDryRun() ? "would deactivate" : "deactivated";
        log.info("UserCleanup {}: deactivating users with no login for {} days{} (run by {})",
                runId, inactivityDays.get(), dryRunAttributes.isDryRun() ? ", dry run" : "", runBy);

        List<User> users = new ArrayList<>();
        Try.run(() -> crowdService.search(User.class).forEach(users::add))
                .getOrElseThrow(e -> new ConfigurationException("UserCleanup " + runId + ": could not list the users", e));
        List<String> failed = new ArrayList<>();
        for (User user : users) {
            if (!user.isActive()) {
                continue;
            }
            try {
                Option<Long> lastLogin = lastLoginMillis(crowdService.getUserWithAttributes(user.getName()));
                if (lastLogin.isEmpty() || lastLogin.get() >= lastLoginLimit) {
                    continue;
                }
                if (!dryRunAttributes.isDryRun()) {
                    hostApp.setUserActive(user.getName(), false);
                }
                deactivated.add(user.getName());
                if (dryRunAttributes.isListUsers()) {
                    log.info("UserCleanup {}: {} user {}, last login {}", runId, action, user.getName(), new DateTime(lastLogin.get()));
                }
            } catch (RuntimeException e) {
                log.warn("UserCleanup {}: could not handle user {}", runId, user.getName(), e);
                failed.add(user.getName());
            }
        }
        log.info("UserCleanup {}: {} {} user(s)", runId, action, deactivated.size());
        if (!failed.isEmpty()) {
            throw new ConfigurationException("UserCleanup " + runId + ": could not handle the users " + String.join(", ", failed));
        }
        return deactivated;
    }

    /**
     * The user's last login as the host records it; none when there is no record or it is no
     * number.
     */
    private Option<Long> lastLoginMillis(UserWithAttributes user) {
        return Option.of(user)
                .map(hostApp::getLastLoginMillisFromUserWithAttributes)
                .filter(StringUtils::isNotBlank)
                .flatMap(millis -> Try.of(() -> Long.parseLong(millis.trim())).toOption());
    }
}
