// Stand-in for the host (example host): the product's directories, users and groups, in memory,
// loaded from the JSON data file; behind the Crowd embedded API.
package examplehost;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.service.client.CrowdClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data file: {@code {"anonymousAccess": false, "directories": [{"id", "name", "type", "attributes",
 * "allowedOperations"}], "groups": ["name", ...], "users": [{"name", "password", "displayName",
 * "email", "active", "directory", "groups", "attributes"}]}}. A user's "directory" defaults to the
 * first directory; with no directories, one internal directory with id 1 is made. Names are
 * case-insensitive; a name in several directories is the user of the first of them. Changes stay
 * in memory.
 */
public class UserStore implements CrowdService, CrowdDirectoryService, DbCachingRemoteDirectoryInstanceLoader {
    private static final Logger log = LoggerFactory.getLogger(UserStore.class);

    private final Map<Long, StoredDirectory> directories = new LinkedHashMap<>();
    /** Per directory id: lower-case name to user. */
    private final Map<Long, Map<String, StoredUser>> users = new HashMap<>();
    /** Lower-case name to group. */
    private final Map<String, StoredGroup> groups = new LinkedHashMap<>();
    private final Map<Long, DbCachingRemoteDirectory> remoteDirectories = new ConcurrentHashMap<>();
    private final boolean anonymousAccess;

    public UserStore(File dataFile) throws IOException {
        this(new JSONObject(Files.readString(dataFile.toPath())));
    }

    public UserStore(JSONObject data) {
        anonymousAccess = data.optBoolean("anonymousAccess", false);
        JSONArray dirs = data.optJSONArray("directories");
        for (int i = 0; dirs != null && i < dirs.length(); i++) {
            JSONObject d = dirs.getJSONObject(i);
            Set<OperationType> operations = EnumSet.allOf(OperationType.class);
            JSONArray ops = d.optJSONArray("allowedOperations");
            if (ops != null) {
                operations.clear();
                ops.forEach(op -> operations.add(OperationType.valueOf(op.toString())));
            }
            addDirectory(new StoredDirectory(d.getLong("id"), d.getString("name"),
                    DirectoryType.valueOf(d.optString("type", "INTERNAL")), strings(d.optJSONObject("attributes")), operations));
        }
        if (directories.isEmpty()) {
            addDirectory(new StoredDirectory(1L, "Internal", DirectoryType.INTERNAL, Map.of(), EnumSet.allOf(OperationType.class)));
        }
        JSONArray groupNames = data.optJSONArray("groups");
        for (int i = 0; groupNames != null && i < groupNames.length(); i++) {
            storeGroup(groupNames.getString(i));
        }
        long firstDirectory = directories.keySet().iterator().next();
        JSONArray list = data.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            StoredUser user = new StoredUser(u.getString("name"), u.optLong("directory", firstDirectory));
            user.displayName = u.optString("displayName", user.name);
            user.email = u.optString("email", null);
            user.active = u.optBoolean("active", true);
            user.password = u.optString("password", null);
            user.attributes.putAll(strings(u.optJSONObject("attributes")));
            JSONArray memberOf = u.optJSONArray("groups");
            for (int j = 0; memberOf != null && j < memberOf.length(); j++) {
                user.groups.add(storeGroup(memberOf.getString(j)).name);
            }
            directoryUsers(user.directoryId).put(key(user.name), user);
        }
        log.info("Loaded {} directories, {} groups and {} users", directories.size(), groups.size(), list == null ? 0 : list.length());
    }

    private static Map<String, String> strings(JSONObject json) {
        Map<String, String> result = new LinkedHashMap<>();
        if (json != null) {
            json.keySet().forEach(k -> result.put(k, String.valueOf(json.get(k))));
        }
        return result;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private void addDirectory(StoredDirectory directory) {
        directories.put(directory.id, directory);
        users.put(directory.id, new LinkedHashMap<>());
    }

    private Map<String, StoredUser> directoryUsers(long directoryId) {
        Map<String, StoredUser> result = users.get(directoryId);
        if (result == null) {
            throw new IllegalArgumentException("No directory with id " + directoryId);
        }
        return result;
    }

    /**
     * Groups here form one set shared by all directories, so a user of any directory can join any
     * group, whereas Crowd keeps a separate set of groups in each directory.
     */
    private StoredGroup storeGroup(String name) {
        return groups.computeIfAbsent(key(name), k -> new StoredGroup(name));
    }

    /** The user this name means: the one of the first directory that has the name. */
    private StoredUser find(String name) {
        if (name == null) {
            return null;
        }
        for (Long id : directories.keySet()) {
            StoredUser user = users.get(id).get(key(name));
            if (user != null) {
                return user;
            }
        }
        return null;
    }

    private StoredUser stored(User user) {
        StoredUser stored = directoryUsers(user.getDirectoryId()).get(key(user.getName()));
        if (stored == null) {
            throw new IllegalArgumentException("No user " + user.getName() + " in directory " + user.getDirectoryId());
        }
        return stored;
    }

    private StoredGroup storedGroup(String name) {
        StoredGroup group = groups.get(key(name));
        if (group == null) {
            throw new IllegalArgumentException("No group " + name);
        }
        return group;
    }

    /** Whether the product lets anonymous visitors in (data file "anonymousAccess"). */
    public boolean isAnonymousAccess() {
        return anonymousAccess;
    }

    @Override
    public synchronized User getUser(String name) {
        return getUserWithAttributes(name);
    }

    @Override
    public synchronized UserWithAttributes getUserWithAttributes(String name) {
        StoredUser user = find(name);
        return user == null ? null : user.snapshot();
    }

    /** The user whose password this is; refuses an unknown user, a wrong password and an inactive account. */
    public synchronized User authenticate(String name, String credential) throws InactiveAccountException, InvalidAuthenticationException {
        StoredUser user = find(name);
        // The password is kept and compared exactly as given, whereas a Crowd internal directory
        // compares the credential against a stored hash.
        if (user == null || user.password == null || !user.password.equals(credential)) {
            throw new InvalidAuthenticationException("Wrong username or password for " + name);
        }
        if (!user.active) {
            throw new InactiveAccountException("Account " + user.name + " is inactive");
        }
        return user.snapshot();
    }

    @Override
    public synchronized <T> Iterable<T> search(Class<T> entityType) {
        List<T> result = new ArrayList<>();
        if (entityType.isAssignableFrom(UserEntry.class)) {
            Set<String> seen = new HashSet<>();
            users.values().forEach(byName -> byName.forEach((k, user) -> {
                if (seen.add(k)) {
                    result.add(entityType.cast(find(user.name).snapshot()));
                }
            }));
        } else if (entityType.isAssignableFrom(StoredGroup.class)) {
            groups.values().forEach(group -> result.add(entityType.cast(group)));
        } else {
            throw new IllegalArgumentException("Cannot search for " + entityType.getName());
        }
        return result;
    }

    @Override
    public synchronized Group getGroup(String name) {
        return name == null ? null : groups.get(key(name));
    }

    @Override
    public synchronized boolean isUserMemberOfGroup(String userName, String groupName) {
        StoredUser user = find(userName);
        StoredGroup group = groupName == null ? null : groups.get(key(groupName));
        return user != null && group != null && user.groups.contains(group.name);
    }

    @Override
    public synchronized User addUser(User user, String credential) throws UserAlreadyExistsException {
        // Like the other changes in this class, adding a user ignores the directory's allowed
        // operations, which Crowd checks before it lets a directory be changed.
        Map<String, StoredUser> byName = directoryUsers(user.getDirectoryId());
        if (byName.containsKey(key(user.getName()))) {
            throw new UserAlreadyExistsException("User " + user.getName() + " already exists in directory " + user.getDirectoryId());
        }
        StoredUser stored = new StoredUser(user.getName(), user.getDirectoryId());
        stored.displayName = user.getDisplayName();
        stored.email = user.getEmailAddress();
        stored.active = user.isActive();
        stored.password = credential;
        byName.put(key(stored.name), stored);
        log.info("Added user {} to directory {}", stored.name, stored.directoryId);
        return stored.snapshot();
    }

    @Override
    public synchronized User updateUser(User user) {
        StoredUser stored = stored(user);
        stored.displayName = user.getDisplayName();
        stored.email = user.getEmailAddress();
        stored.active = user.isActive();
        log.info("Updated user {} (active: {})", stored.name, stored.active);
        return stored.snapshot();
    }

    public synchronized void setUserAttribute(User user, String attributeName, String value) {
        if (value == null) {
            stored(user).attributes.remove(attributeName);
        } else {
            stored(user).attributes.put(attributeName, value);
        }
    }

    @Override
    public synchronized Group addGroup(Group group) {
        log.info("Added group {}", group.getName());
        return storeGroup(group.getName());
    }

    @Override
    public synchronized void addUserToGroup(User user, Group group) {
        // An unknown user or group gives IllegalArgumentException here, whereas Crowd's
        // addUserToGroup reports each case with its own not-found exception.
        stored(user).groups.add(storedGroup(group.getName()).name);
        log.info("Added user {} to group {}", user.getName(), group.getName());
    }

    @Override
    public synchronized void removeUserFromGroup(User user, Group group) {
        stored(user).groups.remove(storedGroup(group.getName()).name);
        log.info("Removed user {} from group {}", user.getName(), group.getName());
    }

    @Override
    public synchronized List<Directory> findAllDirectories() {
        return new ArrayList<>(directories.values());
    }

    @Override
    public synchronized Directory findDirectoryById(long directoryId) {
        return directories.get(directoryId);
    }

    /** Remote (Crowd) directories are served from this same store: the "remote server" is the directory's own users. */
    @Override
    public RemoteDirectory getDirectory(Directory directory) {
        return remoteDirectories.computeIfAbsent(directory.getId(),
                id -> new DbCachingRemoteDirectory(new RemoteCrowdDirectory(directory.getAttributes(), new SsoClient(id))));
    }

    /** Opens SSO sessions for the users of one directory. */
    private class SsoClient implements CrowdClient {
        private final long directoryId;
        private final Map<String, String> tokens = new ConcurrentHashMap<>();

        SsoClient(long directoryId) {
            this.directoryId = directoryId;
        }

        @Override
        public String authenticateSSOUserWithoutValidatingPassword(UserAuthenticationContext context)
                throws InactiveAccountException, InvalidAuthenticationException {
            StoredUser user;
            synchronized (UserStore.this) {
                user = directoryUsers(directoryId).get(key(context.getName()));
            }
            if (user == null) {
                throw new InvalidAuthenticationException("No user " + context.getName() + " in directory " + directoryId);
            }
            if (!user.active) {
                throw new InactiveAccountException("Account " + user.name + " is inactive");
            }
            // A token here lives until invalidateSSOToken removes it, whereas a Crowd server ends
            // its SSO sessions when they expire.
            String token = UUID.randomUUID().toString();
            tokens.put(token, user.name);
            return token;
        }

        @Override
        public void invalidateSSOToken(String token) {
            tokens.remove(token);
        }
    }

    private static final class StoredDirectory implements Directory {
        private final Long id;
        private final String name;
        private final DirectoryType type;
        private final Map<String, String> attributes;
        private final Set<OperationType> allowedOperations;

        StoredDirectory(Long id, String name, DirectoryType type, Map<String, String> attributes, Set<OperationType> allowedOperations) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
            this.allowedOperations = Collections.unmodifiableSet(allowedOperations);
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public DirectoryType getType() {
            return type;
        }

        @Override
        public Map<String, String> getAttributes() {
            return attributes;
        }

        @Override
        public Set<OperationType> getAllowedOperations() {
            return allowedOperations;
        }

        @Override
        public String toString() {
            return name + " (" + id + ", " + type + ")";
        }
    }

    private static final class StoredGroup implements Group {
        private final String name;

        StoredGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final class StoredUser {
        private final String name;
        private final long directoryId;
        private String displayName;
        private String email;
        private boolean active;
        private String password;
        private final Map<String, String> attributes = new LinkedHashMap<>();
        private final Set<String> groups = new HashSet<>();

        StoredUser(String name, long directoryId) {
            this.name = name;
            this.directoryId = directoryId;
        }

        UserEntry snapshot() {
            return new UserEntry(name, directoryId, displayName, email, active, attributes);
        }
    }

    /** A user as it was when it was looked up. */
    private static final class UserEntry implements UserWithAttributes {
        private final String name;
        private final long directoryId;
        private final String displayName;
        private final String emailAddress;
        private final boolean active;
        private final Map<String, String> attributes;

        UserEntry(String name, long directoryId, String displayName, String emailAddress, boolean active, Map<String, String> attributes) {
            this.name = name;
            this.directoryId = directoryId;
            this.displayName = displayName;
            this.emailAddress = emailAddress;
            this.active = active;
            this.attributes = Map.copyOf(attributes);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public String getEmailAddress() {
            return emailAddress;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getValue(String key) {
            return attributes.get(key);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UserEntry && ((UserEntry) o).directoryId == directoryId && key(((UserEntry) o).name).equals(key(name));
        }

        @Override
        public int hashCode() {
            return key(name).hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
