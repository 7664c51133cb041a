// Stand-in for the host (example host): SAL user management, the login session and Jira's
// permission checks, over the example host's users.
package examplehost;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.security.Principal;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The logged-in user is the Principal in the session attribute {@link #SESSION_USER}, as the
 * product's login sets it. System administrators are the members of "jira-administrators" or
 * "confluence-administrators" (the product's name in lower case).
 */
public class HostUsers implements UserManager, AuthenticationController, AuthenticationListener,
        GlobalPermissionManager, ApplicationRoleManager {
    public static final String SESSION_USER = "seraph_defaultauthenticator_user";

    private final CrowdService crowdService;
    private final String adminGroup;

    public HostUsers(CrowdService crowdService, ApplicationProperties applicationProperties) {
        this.crowdService = crowdService;
        this.adminGroup = applicationProperties.getDisplayName().toLowerCase(Locale.ROOT) + "-administrators";
    }

    /** The name of the session's logged-in user, or null. */
    public static String getLoggedInUsername(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Object user = session == null ? null : session.getAttribute(SESSION_USER);
        return user instanceof Principal ? ((Principal) user).getName() : null;
    }

    @Override
    public UserProfile getUserProfile(String username) {
        User user = crowdService.getUser(username);
        return user == null ? null : new Profile(user);
    }

    @Override
    public Principal resolve(String username) {
        return crowdService.getUser(username);
    }

    @Override
    public String getRemoteUsername(HttpServletRequest request) {
        return getLoggedInUsername(request);
    }

    @Override
    public boolean isSystemAdmin(String username) {
        return username != null && crowdService.isUserMemberOfGroup(username, adminGroup);
    }

    @Override
    public boolean shouldAttemptAuthentication(HttpServletRequest request) {
        return getLoggedInUsername(request) == null;
    }

    @Override
    public boolean canLogin(Principal principal, HttpServletRequest request) {
        User user = crowdService.getUser(principal.getName());
        return user != null && user.isActive();
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        // Any key other than ADMINISTER gives false here, and ADMINISTER goes only to members of
        // the administrators group, whereas Jira grants each global permission to whichever groups
        // are configured for it.
        return permission == GlobalPermissionKey.ADMINISTER && user != null && isSystemAdmin(user.getName());
    }

    /** Every active user may use the product. */
    @Override
    public boolean hasAnyRole(ApplicationUser user) {
        User found = user == null ? null : crowdService.getUser(user.getName());
        return found != null && found.isActive();
    }

    private static final class Profile implements UserProfile {
        private final User user;

        Profile(User user) {
            this.user = user;
        }

        @Override
        public String getFullName() {
            return user.getDisplayName();
        }

        @Override
        public String getEmail() {
            return user.getEmailAddress();
        }
    }
}
