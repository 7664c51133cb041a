package org.obredor.atlaskerb.hostapp;

import com.atlassian.config.ConfigurationException;
import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.UserAlreadyExistsException;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.Optional;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.obredor.atlaskerb.DebugInfo;
import org.obredor.atlaskerb.InactiveUserCleaner;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses.DryRunAttributes;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SSOScriptLoginHookCondition;

/**
 * How the plug-in talks to the product it runs in (Jira or Confluence): request routing to login,
 * the product's login session, users, groups and directories.
 */
public interface HostApp extends DebugInfo {

    // --- product and pages

    boolean isProductMatch(String product);

    String getLoginPage();

    String getLogoutPage();

    String getUserManagerLink();

    Option<String> getAnonymousBrowsingSettingsUrl();

    String getStandardAuthenticatorClassName();

    /**
     * The class name of the product's configured authenticator when it is not the standard one,
     * otherwise null.
     */
    String hasNonStandardAuthenticator();

    int getDefaultApiServerPort();

    File getHomeDirectory();

    void setIdpConfManager(IdpConfManager idpConfManager);

    // --- request routing

    boolean isRequestMapped(HttpServletRequest req, String requestUrl);

    boolean isPageWithLoginForm(HttpServletRequest req, String requestUrl);

    boolean isMainLoginPage(String requestUrl);

    boolean isPreemptiveRequestMapped(HttpServletRequest req);

    boolean isLoginRequest(HttpServletRequest req);

    String getLoginRequestUsername(HttpServletRequest req);

    boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res);

    IdpConfiguration getInstantRedirectProvider(HttpServletRequest req, HttpServletResponse resp, SSOScriptLoginHookCondition loginScriptCondition);

    String getRedirectTarget(HttpServletRequest req);

    void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException;

    boolean isPublicAccessEnabled();

    // --- product login session

    Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal user);

    void addAuthenticatedAnonymousBrowsingSession(String username, IdpConfiguration idpConfiguration, HttpServletRequest req, HttpServletResponse resp, String targetUrl) throws IOException;

    void invalidateSession(HttpServletResponse res, HttpServletRequest req);

    void publishUserAuthenticatedEvent(Principal principal);

    boolean canLogin(Principal principal, HttpServletRequest req);

    void setRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username);

    // --- directories

    CrowdDirectoryService getCrowdDirectoryService();

    Optional<Directory> findJitDirectory(Optional<Long> directoryId);

    Directory getDirectoryForUser(String username);

    RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory directoryInstance);

    // --- users

    String normalizeUsername(String username);

    boolean canAddUser();

    void addUser(Directory directory, String username, String fullName, String email, Set<String> groups, boolean isActive) throws UserAlreadyExistsException;

    void updateUser(Directory directory, String username, String fullName, String email, boolean isActive);

    void setUserActive(String username, boolean active);

    String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user);

    List<String> getUserProfileKeys();

    void setUserProfileValue(String username, String key, String value);

    String getUserProfileValue(String username, String key);

    void setUserProfilePicture(String username, String url);

    // --- groups

    String getDefaultAdminGroupName();

    boolean isExistingGroup(String groupName);

    void addGroup(String groupName);

    boolean isUserInGroup(String username, String groupName);

    Set<String> getGroupNamesForUser(String username);

    /** Throws IllegalStateException when the user or the group does not exist. */
    void addUserToGroup(String username, String groupName);

    /** Throws IllegalStateException when the user or the group does not exist. */
    void removeUserFromGroup(String username, String groupName);

    // --- mail

    boolean isSMTPSupported();

    boolean isSMTPEnabled();

    void sendEmail(String recipient, String subject, String body);

    // --- cleanup of inactive users

    InactiveUserCleaner.CleanupStatus getUserCleanupExecuteStatus();

    void setUserCleanupExecuteStatus(InactiveUserCleaner.CleanupStatus status);

    /**
     * Deactivates the users whose last login is older than the inactivity period in the plug-in's
     * settings and returns their names. initiatedBy is the admin who started the run, null for the
     * scheduled job. A run that could not be done completely throws ConfigurationException.
     */
    java.util.List<String> cleanupInactiveUsers(String initiatedBy, DryRunAttributes dryRunAttributes, DateTime now, String runId) throws ConfigurationException;
}
