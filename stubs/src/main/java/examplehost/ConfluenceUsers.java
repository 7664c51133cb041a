// Stand-in for the host (example host, as Confluence): Confluence's user accessor, user manager,
// profile details, access checks and remember-me tokens, over the example host's users.
package examplehost;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.user.rememberme.ConfluenceRememberMeTokenDao;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.user.UserManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Profile fields are kept as user attributes named "profile.&lt;key&gt;". Every active user may use
 * Confluence; anonymous visitors only when the data file allows anonymous access.
 */
public class ConfluenceUsers implements UserAccessor, UserManager, UserDetailsManager, ConfluenceAccessManager,
        PermissionManager, ConfluenceRememberMeTokenDao {
    private static final Map<String, List<String>> PROFILE_GROUPS = new LinkedHashMap<>();

    static {
        PROFILE_GROUPS.put("personal", List.of("phone", "im", "website"));
        PROFILE_GROUPS.put("business", List.of("position", "department", "location"));
    }

    private static final Logger log = LoggerFactory.getLogger(ConfluenceUsers.class);

    private final UserStore userStore;

    public ConfluenceUsers(UserStore userStore) {
        this.userStore = userStore;
    }

    @Override
    public ConfluenceUser getUser(String name) {
        User user = userStore.getUser(name);
        return user == null ? null : new Account(user.getName(), user.getDisplayName(), user.getEmailAddress());
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return getUser(name);
    }

    /** Stores the user's full name and email. */
    @Override
    public void saveUser(com.atlassian.user.User user) {
        UserTemplate template = new UserTemplate(userStore.getUser(user.getName()));
        template.setDisplayName(user.getFullName());
        template.setEmailAddress(user.getEmail());
        userStore.updateUser(template);
    }

    @Override
    public List<String> getProfileGroups() {
        return List.copyOf(PROFILE_GROUPS.keySet());
    }

    @Override
    public List<String> getProfileKeys(String group) {
        return PROFILE_GROUPS.getOrDefault(group, List.of());
    }

    @Override
    public String getStringProperty(com.atlassian.user.User user, String key) {
        UserWithAttributes found = userStore.getUserWithAttributes(user.getName());
        return found == null ? null : found.getValue("profile." + key);
    }

    @Override
    public void setStringProperty(com.atlassian.user.User user, String key, String value) {
        userStore.setUserAttribute(userStore.getUser(user.getName()), "profile." + key, value);
    }

    @Override
    public AccessStatus getUserAccessStatus(com.atlassian.user.User user) {
        if (user == null) {
            return userStore.isAnonymousAccess() ? AccessStatus.ANONYMOUS_ACCESS : AccessStatus.NO_ACCESS;
        }
        User found = userStore.getUser(user.getName());
        // Any active user found in the store gets licensed access here, whereas Confluence itself
        // also requires the global "can use" permission, so an active user without it would be
        // refused there but let in by this stub.
        return found != null && found.isActive() ? AccessStatus.LICENSED_ACCESS : AccessStatus.NO_ACCESS;
    }

    @Override
    public boolean hasPermission(com.atlassian.user.User user, Permission permission, Object target) {
        // Only VIEW on the application target can ever be true here; Confluence answers other
        // permissions and targets, such as viewing a space or page, from its space and content
        // permissions, but this stub denies all of them.
        return permission == Permission.VIEW && target == TARGET_APPLICATION && getUserAccessStatus(user).canUseConfluence();
    }

    /** The example host has no remember-me service, so it keeps no tokens to remove. */
    @Override
    public void removeAll() {
        log.info("All remember-me tokens removed (the example host issues none)");
    }

    private static final class Account implements ConfluenceUser {
        private final String name;
        private final String fullName;
        private final String email;

        Account(String name, String fullName, String email) {
            this.name = name;
            this.fullName = fullName;
            this.email = email;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
