/*
 * Reads users, groups and group memberships from Microsoft Graph and hands them to handlers
 * supplied by the caller. Users and groups are fetched page by page, following @odata.nextLink and
 * checking for thread interruption before each page. For memberships, one batched member request
 * is made per included group through AzureAdBatchHandler. Results are collected per group id,
 * optionally merged upward through nested groups, and then delivered. The constructor reads the
 * endpoints and page size from system properties, and the SAM flag controls both the selected user
 * attributes and which name becomes the username.
 */
package org.obredor.atlaskerb.connector.azure;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.obredor.atlaskerb.connector.ConnectorHttpClient;
import org.obredor.atlaskerb.connector.ConnectorURIBuilder;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.api.ConnectorApiException;
import org.obredor.atlaskerb.connector.api.GroupHandler;
import org.obredor.atlaskerb.connector.api.MembershipHandler;
import org.obredor.atlaskerb.connector.api.UserHandler;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureGraphApi implements ConnectorAPI {

    private final AzureGraphHttpClient client;
    private final Logger log = LoggerFactory.getLogger(AzureGraphApi.class);
    private final String graphBaseUrl;
    /**
     * The page size comes from connector.azure.top; the default of -1, or any value of zero or
     * less, adds no $top, so Graph's own page size applies.
     */
    private final int top;

    /**
     * This flag decides both whether the $select list includes onPremisesSamAccountName and
     * whether getUsername tries that name first.
     */
    private boolean isUseSAMAccountName;

    /**
     * This default applies when the four-argument constructor is used on its own.
     */
    private SecurityGroupFilter securityGroupFilter = SecurityGroupFilter.SECURITY_GROUPS_ONLY;

    public AzureGraphApi(String tenantId, String applicationId, String clientSecret, boolean isUseSAMAccountName) {
        String loginBaseUrl = System.getProperty("connector.azure.login.url", "https://login.microsoftonline.com");
        graphBaseUrl = System.getProperty("connector.azure.graph.url", "https://graph.microsoft.com");
        top = Integer.parseInt(System.getProperty("connector.azure.top", "-1"));

        client = new AzureGraphHttpClient(loginBaseUrl, tenantId, applicationId, clientSecret);
        this.isUseSAMAccountName = isUseSAMAccountName;
    }

    public AzureGraphApi(String tenantId, String applicationId, String clientSecret, boolean isUseSAMAccountName, SecurityGroupFilter securityGroupFilter) {
        this(tenantId, applicationId, clientSecret, isUseSAMAccountName);
        this.securityGroupFilter = securityGroupFilter;
    }

    /**
     * For example, with the flag set the list ends with ",onPremisesSamAccountName"; without it
     * Graph never returns that attribute, so getUsername cannot choose it.
     */
    private String getUserSelectionAttributes() {
        String attrs="id,userPrincipalName,mail,givenName,surname,displayName,accountEnabled,userType";
        if(isUseSAMAccountName){
            attrs+=",onPremisesSamAccountName";
        }
        return attrs;
    }

    @Override
    public void findAllUsers(UserHandler userHandler) throws InterruptedException {
        // $select limits each user to the fields that toUserItem and getUsername read.
        ConnectorURIBuilder uriBuilder = requestUriBuilder("/v1.0/users").queryParam("$select", getUserSelectionAttributes());

        String url = uriBuilder.toString();
        do {
            // Interruption is checked before each page, so an interrupt stops the loop between
            // pages; isInterrupted leaves the thread's flag set.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("findAllUsers aborting");
            }

            ConnectorHttpClient.Response response = client.httpGet(url);
            JSONObject json = response.getAsJSONObject();

            // nextLink is a complete URL that already carries the query, so it is used unchanged;
            // when it is absent or null the loop ends after this page.
            if (json.isNull("@odata.nextLink")) {
                url = null;
            } else {
                url = json.getString("@odata.nextLink");
            }

            JSONArray jsonUsers = (JSONArray) json.get("value");

            for (int i = 0; i < jsonUsers.length(); i++) {
                JSONObject jsonUser = (JSONObject) jsonUsers.get(i);
                UserItem userItem = toUserItem(jsonUser);
                // Users without any usable name are dropped, and a null handler lets a caller page
                // through users without collecting them.
                if (userItem != null && userHandler != null) {
                    userHandler.handleUser(userItem);
                }
            }

        } while (url != null);
    }

    @Override
    public void findAllGroups(GroupHandler groupHandler) throws InterruptedException {
        ConnectorURIBuilder uriBuilder = requestUriBuilder("/v1.0/groups");

        // The filter is added only for SECURITY_GROUPS_ONLY; any other filter value lists all
        // groups.
        if (securityGroupFilter == SecurityGroupFilter.SECURITY_GROUPS_ONLY) {
            uriBuilder = uriBuilder.queryParam("$filter", "securityEnabled eq true");
        }
        String url = uriBuilder.toString();

            do {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("findAllGroups aborting");
                }

                ConnectorHttpClient.Response response = client.httpGet(url);
                JSONObject json = response.getAsJSONObject();

                if (json.isNull("@odata.nextLink")) {
                    url = null;
                } else {
                    url = json.getString("@odata.nextLink");
                }

                JSONArray jsonGroups = (JSONArray) json.get("value");

                for (int i = 0; i < jsonGroups.length(); i++) {
                    JSONObject jsonGroup = (JSONObject) jsonGroups.get(i);
                    GroupItem group = new GroupItem();
                    // displayName and id must be present (getString throws otherwise), description
                    // is optional, and every group is marked active.
                    group.setName(jsonGroup.getString("displayName"));
                    if (!jsonGroup.isNull("description")) {
                        group.setDescription(jsonGroup.getString("description"));
                    }
                    group.setId(jsonGroup.getString("id"));
                    group.setActive(true);
                    groupHandler.handleGroup(group);
                }

            } while (url != null);
    }

    @Override
    public void findAllMemberships(Set<UserItem> includedUsers, Set<GroupItem> includedGroups, MembershipHandler membershipHandler, boolean useNestedGroups) throws InterruptedException {

        Map<String, String> userNameById = new HashMap<>();
        Map<String, String> groupNameById = new HashMap<>();
        Map<String, MembershipItem> memItemByGroupId = new HashMap<>();  // Key: group id
        Map<String, List<String>> subgroupIdsByGroupId = new HashMap<>();
        // Batch results arrive keyed by group name, so this reverse map turns names back into ids;
        // with duplicate names the last group seen wins, and a warning is logged.
        Map<String, String> groupIdByName = new HashMap<>();

        // The user key is the Graph object id (toUserItem sets it), so member ids from Graph can
        // be matched against it.
        UserHandler userHandler = user -> userNameById.put(user.getKey(), user.getName());
        includedUsers.forEach(userHandler::handleUser);

        GroupHandler groupHandler = group -> {
            groupNameById.put(group.getId(), group.getName());
            if(groupIdByName.containsKey(group.getName())){
                log.warn("Groups with duplicate names: " + group.getName());
            }
            groupIdByName.put(group.getName(), group.getId());
        };
        includedGroups.forEach(groupHandler::handleGroup);

        AzureAdBatchHandler aadBatchHandler = new AzureAdBatchHandler(graphBaseUrl, client) {
            @Override
            public void onSuccess(String groupName, JSONArray values) {
                MembershipItem membershipItem = new MembershipItem();
                membershipItem.setName(groupName);
                for (int j = 0; j < values.length(); j++) {
                    JSONObject jsonMember = (JSONObject) values.get(j);

                    // Users are matched by id against the included users and added under their
                    // synced name; the name computed here is used only in the debug log.
                    if ("#microsoft.graph.user".equals(jsonMember.getString("@odata.type"))) {
                        String userId = jsonMember.getString("id");
                        String username = getUsername(jsonMember);
                        Option.of(userNameById.get(userId))
                                .map(uname -> {
                                    UserMember mem = new UserMember();
                                    mem.setName(uname);
                                    return mem;
                                })
                                .peek(userMember -> membershipItem.getUserCollection().getUsers().add(userMember))
                                .onEmpty(() -> log.debug("User {}/{} is member of {} but not present in filtered user list; skipping.", userId, username, groupName));
                    } else if ("#microsoft.graph.group".equals(jsonMember.getString("@odata.type"))){
                        // Records parent-to-subgroup edges: the first subgroup creates the list,
                        // and later ones are appended unless the subgroup is the group itself.
                        if(useNestedGroups){
                            // Map up nested group structure for later resolution
                            String groupId = groupIdByName.get(groupName);
                            String subgroupId = jsonMember.getString("id");
                            if(subgroupIdsByGroupId.containsKey(groupId)){
                                // Avoid any groupId references to itself
                                if(!subgroupId.equals(groupId)){
                                    subgroupIdsByGroupId.get(groupId).add(subgroupId);
                                }
                            } else {
                                subgroupIdsByGroupId.put(groupId, new ArrayList<>(Collections.singletonList(subgroupId)));
                            }
                        }
                    }
                }
                // One membership item is stored per group id, and a later result for the same id
                // replaces the earlier one.
                memItemByGroupId.put(groupIdByName.get(groupName), membershipItem);
            }

            @Override
            public void onError(String requestReference, int status, JSONObject responseBody) {
                // This throws out of the batch run, so one failed request ends the whole
                // membership pass.
                throwConnectorException(status, "Batch request " + requestReference + " failed to execute", responseBody);
            }
        };

        // One member request is registered per included group, keyed by group name, and a positive
        // top adds $top to each request.
        groupNameById.forEach((groupId, groupName) -> {
            aadBatchHandler.registerRequest(groupName, requestUriBuilder("/groups/" + groupId + "/members").toString(true));
        });
        // All member lists are gathered before nested resolution, because resolution reads every
        // group's item.
        aadBatchHandler.run();

        if(useNestedGroups){
            // Each parent gets a fresh visited map, so walks from different roots are independent,
            // and within a walk a cycle stops at a group already visited.
            subgroupIdsByGroupId.keySet().forEach(parentGroupId -> {
                Map<String, Boolean> visitedIds = new HashMap<>();
                recursivelyUpdateMemberships(parentGroupId, subgroupIdsByGroupId, memItemByGroupId, parentGroupId, visitedIds);
            });

        }

        // One item is delivered for each group whose members reached onSuccess.
        memItemByGroupId.values().forEach(membershipHandler::handleMembership);
    }

    /**
     * Walks depth-first: it marks the group as visited, recurses into unvisited subgroups, and
     * then copies this group's members into its parent, so members move up from the leaves first.
     * For example, if A contains B, B contains C, and C has user u, the walk from A copies u into
     * B and then B's users, now including u, into A. The root call passes itself as its own
     * parent, and transferMembers skips that copy because the names match.
     */
    private void recursivelyUpdateMemberships(String groupId, Map<String, List<String>> subgroupIdsByGroupId, Map<String, MembershipItem> memItemByGroupId, String parentId, Map<String, Boolean> visitedGroupIds){
        visitedGroupIds.put(groupId, true);
        if(subgroupIdsByGroupId.get(groupId) != null){
            subgroupIdsByGroupId.get(groupId).forEach(subgroupId -> {
                if(! visitedGroupIds.containsKey(subgroupId)){
                    recursivelyUpdateMemberships(subgroupId, subgroupIdsByGroupId, memItemByGroupId, groupId, visitedGroupIds);
                }
            });
        }
        transferMembers(memItemByGroupId.get(groupId), memItemByGroupId.get(parentId));
    }

    private void transferMembers(MembershipItem from, MembershipItem to){
        // Subgroups outside the included groups have no membership item
        if(from == null || to == null){
            return;
        }
        if(from.getName().equals(to.getName())){
            return;
        }

        // Duplicates are found through UserMember's equals and hashCode, so only members not
        // already in the target are appended.
        Map<UserMember, Boolean> toUserMap = new HashMap<>();
        to.getUserCollection().getUsers().forEach(user -> toUserMap.put(user, true));
        from.getUserCollection().getUsers().forEach(user -> {
            if (!toUserMap.containsKey(user)){
                to.getUserCollection().getUsers().add(user);
            }
        });
    }

    /**
     * Returns null when getUsername finds no name, and findAllUsers then skips that user.
     */
    private UserItem toUserItem(JSONObject jsonUser) {
        String userName = getUsername(jsonUser);
        if (userName != null) {
            String userPrincipalName = jsonUser.isNull("userPrincipalName") ? null : jsonUser.getString("userPrincipalName");
            String mail = jsonUser.isNull("mail") ? null : jsonUser.getString("mail");
            UserItem user = new UserItem();
            user.setFirstName(jsonUser.isNull("givenName") ? null : jsonUser.getString("givenName"));
            user.setLastName(jsonUser.isNull("surname") ? null : jsonUser.getString("surname"));
            user.setDisplayName(jsonUser.isNull("displayName") ? null : jsonUser.getString("displayName"));
            user.setUserType(UserItem.UserType.fromAzure(jsonUser.isNull("userType") ? null : jsonUser.getString("userType")));
            // The email falls back to the user principal name when mail is absent.
            user.setEmail(mail != null ? mail : userPrincipalName);
            // accountEnabled must be present, since getBoolean throws when it is missing.
            user.setActive(jsonUser.getBoolean("accountEnabled"));
            user.setKey(jsonUser.getString("id"));
            user.setName(userName);
            log.debug("Sync user from AzureAD key: '" + user.getKey() + "', username: '" + user.getName() + "' email: '" + user.getEmail() + "', displayName: '" + user.getDisplayName() +
                    "', firstName: '" + user.getFirstName() + "', lastName: '" + user.getLastName() + "', isActive: '" + user.isActive() + "', userType: " + user.getUserType() + "'");
            return user;
        } else {
            return null;
        }
    }

    /**
     * Chooses the username in this order: the SAM name (when the flag is set and the value
     * exists), mail for guests, the user principal name, then mail. For example, a guest with both
     * mail and a principal name gets the mail address.
     */
    String getUsername(JSONObject jsonUser) {
        if (isUseSAMAccountName && !jsonUser.isNull("onPremisesSamAccountName")) {
            return jsonUser.getString("onPremisesSamAccountName");
        }
        if (!jsonUser.isNull("userType") && UserItem.UserType.fromAzure(jsonUser.getString("userType")) == UserItem.UserType.GUEST && !jsonUser.isNull("mail")) {
            return jsonUser.getString("mail");
        }
        if (!jsonUser.isNull("userPrincipalName")) {
            return jsonUser.getString("userPrincipalName");
        }
        if (!jsonUser.isNull("mail")) {
            return jsonUser.getString("mail");
        }
        return null;
    }

    /**
     * $top is added only when top is positive and the path is not the batch endpoint; for example,
     * top=100 on /v1.0/users adds $top=100.
     */
    private ConnectorURIBuilder requestUriBuilder(String path) {
        ConnectorURIBuilder builder = ConnectorURIBuilder.builder(graphBaseUrl + path);
        if (top > 0 && !path.endsWith("$batch")) {
            builder.queryParam("$top", String.valueOf(top));
        }
        return builder;
    }

    /**
     * Keeps the HTTP status and the response body in the exception so callers can show the Graph
     * error.
     */
    private void throwConnectorException(int status, String message, JSONObject responseItem) {
        throw new ConnectorApiException(status, message, responseItem);
    }

}
