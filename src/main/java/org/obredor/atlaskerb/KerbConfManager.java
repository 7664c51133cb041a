package org.obredor.atlaskerb;

import com.atlassian.config.ConfigurationException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.vavr.control.Option;
import io.vavr.control.Try;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * The plug-in's general settings (Kerberos, login routing, error page, cleanup of inactive users),
 * kept in the host's global plug-in settings. A flag is on only when its stored value is "true".
 */
@Component
public class KerbConfManager implements DebugInfo {

    private final PluginSettings settings;

    @Inject
    public KerbConfManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.settings = pluginSettingsFactory.createGlobalSettings();
    }

    public boolean isKeytabConfigured() {
        return StringUtils.isNotBlank(get(KEYS.KEYTAB));
    }

    public boolean isKerberosEnabled() {
        return isOn(KEYS.KERBEROS_ENABLED);
    }

    public boolean isKerberosJsmEnabled() {
        return isOn(KEYS.KERBEROS_JSM_ENABLED);
    }

    public boolean isKerberosKnowledgeBaseEnabled() {
        return isOn(KEYS.KERBEROS_KNOWLEDGE_BASE_ENABLED);
    }

    public boolean isWebdavEnabled() {
        return isOn(KEYS.WEBDAV_ENABLED);
    }

    /**
     * Preemptive authentication: protected pages send an anonymous visitor to log in.
     */
    public boolean isRequireLoginEnabled() {
        return isOn(KEYS.REQUIRE_LOGIN);
    }

    /**
     * Send to login: pages without single sign-on are handed to the product's login page.
     */
    public boolean isForceLoginActivated() {
        return isOn(KEYS.FORCE_LOGIN);
    }

    public boolean isTraditionalLoginPrevented() {
        return isOn(KEYS.PREVENT_TRADITIONAL_LOGIN);
    }

    public boolean isUserdetailsInCommentsEnabled() {
        return isOn(KEYS.USERDETAILS_IN_COMMENTS);
    }

    public boolean isSSOEnabledForUserAvatar() {
        return isOn(KEYS.SSO_FOR_USER_AVATAR);
    }

    public boolean isMsTeamsSecurityHeadersEnabled() {
        return isOn(KEYS.MS_TEAMS_SECURITY_HEADERS);
    }

    public boolean isRemembermeCookieEnabled() {
        return isOn(KEYS.REMEMBERME_COOKIE);
    }

    /**
     * The admin's own text shown on the login error page, empty when none is set.
     */
    public String getErrorPageMessage() {
        return StringUtils.defaultString(get(KEYS.ERROR_PAGE_MESSAGE));
    }

    /**
     * The client's address: the first entry of the configured proxy header when one is set and
     * present in the request, otherwise the address of the connection.
     */
    public String getRemoteIpAddress(HttpServletRequest req) {
        return Option.of(get(KEYS.REMOTE_IP_HEADER))
                .filter(StringUtils::isNotBlank)
                .flatMap(header -> Option.of(req.getHeader(header)))
                .filter(StringUtils::isNotBlank)
                .map(value -> value.split(",")[0].trim())
                .getOrElse(req::getRemoteAddr);
    }

    /**
     * Users who have not logged in for this many days are deactivated by the cleanup; none when
     * nothing is set. A value that is not a positive whole number is a configuration error.
     */
    public Option<Integer> getUserCleanupInactivityDays() throws ConfigurationException {
        String value = StringUtils.trimToNull(get(KEYS.USER_CLEANUP_INACTIVITY_DAYS));
        if (value == null) {
            return Option.none();
        }
        Option<Integer> days = Try.of(() -> Integer.parseInt(value)).toOption().filter(d -> d > 0);
        if (days.isEmpty()) {
            throw new ConfigurationException("The inactivity period for the user cleanup is not a positive number of days: " + value);
        }
        return days;
    }

    @Override
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        for (KEYS key : KEYS.values()) {
            json.put(key.key, Option.of(get(key)).getOrElse(""));
        }
        return json;
    }

    private boolean isOn(KEYS key) {
        return Boolean.parseBoolean(get(key));
    }

    private String get(KEYS key) {
        Object value = settings.get(key.key);
        return value instanceof String ? (String) value : null;
    }

    private enum KEYS {
        KEYTAB("keytab"),
        KERBEROS_ENABLED("kerberosEnabled"),
        KERBEROS_JSM_ENABLED("kerberosJsmEnabled"),
        KERBEROS_KNOWLEDGE_BASE_ENABLED("kerberosKnowledgeBaseEnabled"),
        WEBDAV_ENABLED("webdavEnabled"),
        REQUIRE_LOGIN("requireLogin"),
        FORCE_LOGIN("forceLogin"),
        PREVENT_TRADITIONAL_LOGIN("preventTraditionalLogin"),
        USERDETAILS_IN_COMMENTS("userdetailsInComments"),
        SSO_FOR_USER_AVATAR("ssoForUserAvatar"),
        MS_TEAMS_SECURITY_HEADERS("msTeamsSecurityHeaders"),
        REMEMBERME_COOKIE("remembermeCookie"),
        ERROR_PAGE_MESSAGE("errorPageMessage"),
        REMOTE_IP_HEADER("remoteIpHeader"),
        USER_CLEANUP_INACTIVITY_DAYS("userCleanupInactivityDays");

        private final String key;

        KEYS(String key) {
            this.key = key;
        }
    }
}
