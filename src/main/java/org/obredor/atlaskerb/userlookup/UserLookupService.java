package org.obredor.atlaskerb.userlookup;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.DebugInfo;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.UsernameSearchResult;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.springframework.stereotype.Component;

/**
 * Finds the product account for a username from an identity provider, directory by directory in
 * the product's order of precedence.
 */
@Component
public class UserLookupService implements DebugInfo {
    private final CrowdService crowdService;
    private final CrowdDirectoryService crowdDirectoryService;
    private final UserManager userManager;

    @Inject
    public UserLookupService(@ComponentImport CrowdService crowdService,
                             @ComponentImport CrowdDirectoryService crowdDirectoryService,
                             @ComponentImport UserManager userManager) {
        this.crowdService = crowdService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.userManager = userManager;
    }

    /**
     * One result per directory searched, in order; a directory without a match gives a result
     * without entry. USERNAME matches the username in every directory, ignoring case; the other
     * attributes exist only in LDAP (connector) directories and are matched there, MAIL against
     * the email address and the rest against the user attribute of that name. An inactive user is
     * found with state INACTIVE. The user-not-found policy and the default-groups flag do not
     * change the search: whether a user missing here is created is decided by the caller.
     */
    public List<UsernameSearchResult> searchUserAccount(String username, IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy,
                                                        IdpConfiguration.UserLookupAttribute userLookupAttribute, boolean addDefaultGroups) {
        final List<UsernameSearchResult> results = new ArrayList<>();
        final List<User> users = new ArrayList<>();
        crowdService.search(User.class).forEach(users::add);
        for (Directory directory : getActiveUserDirectories()) {
            if (userLookupAttribute.isLdapOnly() && directory.getType() != DirectoryType.CONNECTOR) {
                continue;
            }
            final User match = users.stream()
                    .filter(user -> user.getDirectoryId() == directory.getId())
                    .filter(user -> matches(user, username, userLookupAttribute))
                    .findFirst()
                    .orElse(null);
            if (match == null) {
                results.add(new UsernameSearchResult(directory, null, null));
            } else {
                final PrincipalEntry entry = new PrincipalEntry(userManager.resolve(match.getName()),
                        match.isActive() ? PrincipalEntry.UserState.FOUND : PrincipalEntry.UserState.INACTIVE);
                results.add(new UsernameSearchResult(directory, entry, userManager.getUserProfile(match.getName())));
            }
        }
        return results;
    }

    private boolean matches(User user, String value, IdpConfiguration.UserLookupAttribute attribute) {
        switch (attribute) {
            case USERNAME:
                return StringUtils.equalsIgnoreCase(user.getName(), value);
            case MAIL:
                return StringUtils.equalsIgnoreCase(user.getEmailAddress(), value);
            default:
                final UserWithAttributes withAttributes = crowdService.getUserWithAttributes(user.getName());
                return withAttributes != null && withAttributes.getDirectoryId() == user.getDirectoryId()
                        && StringUtils.equalsIgnoreCase(withAttributes.getValue(attribute.getAttributeName()), value);
        }
    }

    /**
     * The product's user directories in their order of precedence.
     */
    public List<Directory> getActiveUserDirectories() {
        return crowdDirectoryService.findAllDirectories();
    }

    public boolean hasActiveLDAPDirectories() {
        return getActiveUserDirectories().stream().anyMatch(directory -> directory.getType() == DirectoryType.CONNECTOR);
    }

    @Override
    public JSONObject asJson() {
        final JSONObject json = new JSONObject();
        final JSONArray directories = new JSONArray();
        for (Directory directory : getActiveUserDirectories()) {
            directories.put(new JSONObject()
                    .put("id", directory.getId())
                    .put("name", directory.getName())
                    .put("type", directory.getType().name()));
        }
        json.put("activeUserDirectories", directories);
        json.put("hasActiveLDAPDirectories", hasActiveLDAPDirectories());
        return json;
    }
}
