/*
 * Shows and saves the user and group filtering settings of one connector directory. doGet looks up
 * the directory by its id parameter, flattens its filters into template model values, with group
 * lists joined by commas, and renders the form. doPost reads the submitted form, defaults missing
 * mode fields to ALL and missing lists to empty, splits each comma list into trimmed, ordered,
 * de-duplicated sets, applies every setting to the directory, saves it through the connector
 * configuration manager and redirects back to the form. The page and the submission share the same
 * enum names as field values, so the template must send exact constant names.
 */
package org.obredor.atlaskerb.connector.admin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.azure.AzureDirectory;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.UserLookupTransform;
import org.obredor.atlaskerb.connector.model.filters.ConnectorFilter;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.connector.model.filters.UserTypeSelectionFilter;

public class UserFilteringAction extends RequireAdminServlet {

    private final ApplicationProperties applicationProperties;
    private final ConnectorConfManager connectorConfManager;
    private final TemplateRenderer renderer;

    @Inject
    public UserFilteringAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.applicationProperties = bucket.getApplicationProperties();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.renderer = bucket.getTemplateRenderer();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String,Object> model = newModel(req);
        // Whatever id is sent, including none, the page answers 404 whenever the manager returns
        // no directory for it.
        String id = req.getParameter("id");
        Directory dir = connectorConfManager.getDirectory(id);
        if (dir == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        model.put("currentConnector", dir);
        model.put("topMenu", "connectors");
        model.put("menuItem", "user-filtering");
        model.put("connectorType", connectorConfManager.getConnectorTypes().get(dir.getKind()));

        model.put("kind", dir.getKind());
        model.put("connectorId", id);
        // Only the list that matches the mode is put into the model; for INCLUDE_SUBSET with
        // groups a and b, "groupSelectionIncludeKeep" becomes "a,b" and the exclude key is absent.
        model.put("groupSelectionMode", dir.getUserMembershipFilter().getMode());
        if (dir.getUserMembershipFilter().getMode() == ConnectorFilter.SelectionMode.INCLUDE_SUBSET) {
            model.put("groupSelectionIncludeKeep", StringUtils.join(dir.getUserMembershipFilter().getIncludedGroups(), ","));
        } else if (dir.getUserMembershipFilter().getMode() == ConnectorFilter.SelectionMode.EXCLUDE_SUBSET) {
            model.put("groupSelectionExclude", StringUtils.join(dir.getUserMembershipFilter().getExcludedGroups(), ","));
        }
        // Unlike the user membership filter, the group filter may be missing and is null-checked,
        // with defaults supplied when it is.
        if (dir.getGroupFilter() != null) {
            model.put("membershipSelectionMode", dir.getGroupFilter().getMode());
            if (dir.getGroupFilter().getMode() == ConnectorFilter.SelectionMode.INCLUDE_SUBSET) {
                model.put("membershipSelectionInclude", StringUtils.join(dir.getGroupFilter().getIncludedGroups(), ","));
            } else if (dir.getGroupFilter().getMode() == ConnectorFilter.SelectionMode.EXCLUDE_SUBSET) {
                model.put("membershipSelectionExclude", StringUtils.join(dir.getGroupFilter().getExcludedGroups(), ","));
            }
        } else {
            // default mode is "all", i.e. no group filtering
            model.put("membershipSelectionMode", "ALL");
            model.put("membershipSelectionInclude", "");
            model.put("membershipSelectionExclude", "");
        }
        model.put("userTypeSelectionMode", dir.getUserTypeSelectionFilter().getMode().name());
        model.put("usernameTransformation", dir.getUsernameTransformation().name());

        // Only Azure directories get a useSAMAccountName value; other kinds leave the key out of
        // the model.
        if (dir instanceof AzureDirectory) {
            AzureDirectory aDir = (AzureDirectory)dir;
            model.put("useSAMAccountName", aDir.isUseSAMAccountName());
        }

        // A directory with no security group filter is shown as SECURITY_GROUPS_ONLY.
        model.put("securityGroupFilter", dir.getSecurityGroupFilter() == null ?
                SecurityGroupFilter.SECURITY_GROUPS_ONLY : dir.getSecurityGroupFilter().name());
        model.put("objectTypeFilter", dir.getObjectTypeFilter().name());

        model.put("displayName", applicationProperties.getDisplayName());
        resp.setContentType("text/html");
        renderer.render("templates/atlaskerb/connector/user-filtering.vm", model, resp.getWriter());
    }

    @Override
    protected boolean expectsMultipart() {
        return true;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String connectorId = req.getParameter("connectorId");

        String objectTypeFilterStr = req.getParameter("objectTypeFilter");
        String groupSelectionModeStr = req.getParameter("groups");
        String groupSelectionIncludeStr = req.getParameter("includedGroupsKeep");
        String groupSelectionExcludeStr = req.getParameter("excludedGroups");

        // These defaults keep null out of valueOf and StringUtils.split below;
        // StringUtils.split("") gives an empty array, so an absent list becomes an empty set.
        if (groupSelectionModeStr == null) {
            groupSelectionModeStr = ConnectorFilter.SelectionMode.ALL.name();
        }
        if (groupSelectionIncludeStr == null) {
            groupSelectionIncludeStr = "";
        }
        if (groupSelectionExcludeStr == null) {
            groupSelectionExcludeStr = "";
        }

        String userTypeFilterStr = req.getParameter("usertype");
        // The checkbox is read only by presence: any value gives NAME_PART, and absence gives
        // NONE.
        UserLookupTransform usernameTransformation = req.getParameter("useNamePart") != null ? UserLookupTransform.NAME_PART : UserLookupTransform.NONE;
        SecurityGroupFilter securityGroupFilter = null;
        // The security group filter stays null unless the form marks the connector as Azure; then
        // a present checkbox gives SECURITY_GROUPS_ONLY and an absent one ALL_GROUPS.
        if (req.getParameter("isAzure") != null) {
            securityGroupFilter = req.getParameter("securityGroupFilter") != null ?
                    SecurityGroupFilter.SECURITY_GROUPS_ONLY : SecurityGroupFilter.ALL_GROUPS;
        }

        String groupMembershipSelectionModeStr = req.getParameter("memberships");
        String groupMembershipSelectionIncludeStr = req.getParameter("includedMembershipInclude");
        String groupMembershipSelectionExcludeStr = req.getParameter("excludedMemberships");

        if (groupMembershipSelectionModeStr == null) {
            groupMembershipSelectionModeStr = ConnectorFilter.SelectionMode.ALL.name();
        }
        if (groupMembershipSelectionIncludeStr == null) {
            groupMembershipSelectionIncludeStr = "";
        }
        if (groupMembershipSelectionExcludeStr == null) {
            groupMembershipSelectionExcludeStr = "";
        }


        // groupSelectionModeStr cannot be null here after the default above, so only a missing
        // objectTypeFilter skips the block, and then nothing is saved and no redirect or error is
        // sent.
        if (objectTypeFilterStr != null && groupSelectionModeStr != null) {
            // Mode and filter fields must be exact enum constant names; any other text makes
            // valueOf throw IllegalArgumentException.
            ObjectTypeFilter objectTypeFilter = ObjectTypeFilter.valueOf(objectTypeFilterStr);
            ConnectorFilter.SelectionMode groupSelectionMode = ConnectorFilter.SelectionMode.valueOf(groupSelectionModeStr);
            // For example, " a , b,,a" splits into " a ", " b" and "a" (empty tokens dropped),
            // trims to a, b, a, and the LinkedHashSet keeps a and b in first-seen order.
            Set<String> includedGroups = Arrays
                    .stream(StringUtils.split(groupSelectionIncludeStr, ","))
                    .map(StringUtils::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            Set<String> excludedGroups = Arrays
                    .stream(StringUtils.split(groupSelectionExcludeStr, ","))
                    .map(StringUtils::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            ConnectorFilter.SelectionMode groupMembershipSelectionMode = ConnectorFilter.SelectionMode.valueOf(groupMembershipSelectionModeStr);
            Set<String> includedMembershipGroups = Arrays
                    .stream(StringUtils.split(groupMembershipSelectionIncludeStr, ","))
                    .map(StringUtils::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            Set<String> excludedMembershipGroups = Arrays
                    .stream(StringUtils.split(groupMembershipSelectionExcludeStr, ","))
                    .map(StringUtils::trim)
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            // A blank connector id saves nothing and sends no redirect; an unknown one gives 404.
            if (StringUtils.isNotBlank(connectorId)) {
                Directory dir = connectorConfManager.getDirectory(connectorId);
                if (dir == null) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                dir.setObjectTypeFilter(objectTypeFilter);
                dir.setUsernameTransformation(usernameTransformation);
                // For a non-Azure submission this stores null, which doGet later displays as
                // SECURITY_GROUPS_ONLY.
                dir.setSecurityGroupFilter(securityGroupFilter);
                dir.setUserMembershipFilter(new UserMembershipFilter(groupSelectionMode, includedGroups, excludedGroups));
                dir.setGroupFilter(new GroupFilter(groupMembershipSelectionMode, includedMembershipGroups, excludedMembershipGroups));
                // The usertype parameter gets no default, so it must be present and an exact
                // constant name; a missing value makes valueOf throw.
                dir.setUserTypeFilter(new UserTypeSelectionFilter(UserTypeSelectionFilter.SelectionMode.valueOf(userTypeFilterStr)));

                if (dir instanceof AzureDirectory) {
                    AzureDirectory aDir = (AzureDirectory)dir;
                    // Only the exact value "on", as sent by a checked checkbox without an explicit
                    // value, enables the setting; anything else, or absence, turns it off.
                    aDir.setUseSAMAccountName("on".equals(req.getParameter("useSAMAccountName")));
                }

                // The directory is saved before the relative redirect, so the GET it triggers
                // shows the values just stored.
                connectorConfManager.saveOrEdit(dir);
                resp.sendRedirect("user-filtering?id=" + dir.getId());
            }
        }
    }
}
