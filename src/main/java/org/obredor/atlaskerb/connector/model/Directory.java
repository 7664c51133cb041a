package org.obredor.atlaskerb.connector.model;

import java.util.Collections;
import java.util.Properties;

import org.json.JSONObject;
import org.obredor.atlaskerb.connector.model.filters.ConnectorFilter;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;

/**
 * A connector directory. The part every connector type shares (id, type key and user filtering)
 * is its {@link Common}; the type's own settings are string entries in {@link #properties}.
 */
public abstract class Directory {

    /**
     * The settings shared by all connector types. A new one selects every user, all groups'
     * memberships and security groups only (as the connector's form checks the credentials with and
     * the user-filtering page shows): membership filter ALL, no group filter, user type ALL, no
     * username transform, users with groups.
     */
    public static class Common {
        private String id;
        private final String kind;
        private UserMembershipFilter userMembershipFilter = new UserMembershipFilter(ConnectorFilter.SelectionMode.ALL, Collections.emptySet(), Collections.emptySet());
        private GroupFilter groupFilter;
        private UserTypeSelectionFilter userTypeSelectionFilter = new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.ALL);
        private UserLookupTransform usernameTransformation = UserLookupTransform.NONE;
        private SecurityGroupFilter securityGroupFilter = SecurityGroupFilter.SECURITY_GROUPS_ONLY;
        private ObjectTypeFilter objectTypeFilter = ObjectTypeFilter.USERS_AND_GROUPS;

        /**
         * @param id   null for a connector not saved yet; ConnectorConfManager.saveOrEdit gives it one
         * @param kind the key of the connector type
         */
        public Common(String id, String kind) {
            this.id = id;
            this.kind = kind;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    private final Common common;
    protected final Properties properties = new Properties();

    protected Directory(Common common) {
        this.common = common;
    }

    public Common getCommon() {
        return common;
    }

    public String getId() {
        return common.id;
    }

    public String getKind() {
        return common.kind;
    }

    public abstract String getDisplayName();

    public UserMembershipFilter getUserMembershipFilter() {
        return common.userMembershipFilter;
    }

    public void setUserMembershipFilter(UserMembershipFilter userMembershipFilter) {
        common.userMembershipFilter = userMembershipFilter;
    }

    public GroupFilter getGroupFilter() {
        return common.groupFilter;
    }

    public void setGroupFilter(GroupFilter groupFilter) {
        common.groupFilter = groupFilter;
    }

    public UserTypeSelectionFilter getUserTypeSelectionFilter() {
        return common.userTypeSelectionFilter;
    }

    public void setUserTypeFilter(UserTypeSelectionFilter userTypeSelectionFilter) {
        common.userTypeSelectionFilter = userTypeSelectionFilter;
    }

    public UserLookupTransform getUsernameTransformation() {
        return common.usernameTransformation;
    }

    public void setUsernameTransformation(UserLookupTransform usernameTransformation) {
        common.usernameTransformation = usernameTransformation;
    }

    public SecurityGroupFilter getSecurityGroupFilter() {
        return common.securityGroupFilter;
    }

    public void setSecurityGroupFilter(SecurityGroupFilter securityGroupFilter) {
        common.securityGroupFilter = securityGroupFilter;
    }

    public ObjectTypeFilter getObjectTypeFilter() {
        return common.objectTypeFilter;
    }

    public void setObjectTypeFilter(ObjectTypeFilter objectTypeFilter) {
        common.objectTypeFilter = objectTypeFilter;
    }

    /**
     * All settings, the type's properties included (the debug page masks the secret ones).
     */
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("id", getId());
        json.put("kind", getKind());
        json.put("displayName", getDisplayName());
        json.put("userMembershipFilter", filterAsJson(getUserMembershipFilter()));
        json.put("groupFilter", getGroupFilter() == null ? JSONObject.NULL : filterAsJson(getGroupFilter()));
        json.put("userTypeSelectionFilter", getUserTypeSelectionFilter().getMode().name());
        json.put("usernameTransformation", getUsernameTransformation().name());
        json.put("securityGroupFilter", getSecurityGroupFilter() == null ? JSONObject.NULL : getSecurityGroupFilter().name());
        json.put("objectTypeFilter", getObjectTypeFilter().name());
        JSONObject props = new JSONObject();
        properties.stringPropertyNames().forEach(name -> props.put(name, properties.getProperty(name)));
        json.put("properties", props);
        return json;
    }

    private static JSONObject filterAsJson(ConnectorFilter filter) {
        JSONObject json = new JSONObject();
        json.put("mode", filter.getMode().name());
        json.put("includedGroups", filter.getIncludedGroups());
        json.put("excludedGroups", filter.getExcludedGroups());
        return json;
    }
}
