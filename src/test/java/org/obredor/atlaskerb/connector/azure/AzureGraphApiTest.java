package org.obredor.atlaskerb.connector.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import idpstandin.IdpStandInRule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.api.ConnectorApiException;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;

/**
 * Reading an Azure AD connector directory from the Graph stand-in: users, groups, memberships.
 * Besides the four groups of the data file, 21 more ("team01".."team21", not security-enabled,
 * member bob) make the memberships need more than one $batch.
 */
public class AzureGraphApiTest {

    @ClassRule
    public static final IdpStandInRule standIn = new IdpStandInRule(data());

    private static String data() {
        try {
            JSONObject data = new JSONObject(new String(AzureGraphApiTest.class.getResourceAsStream("/azure-connector-data.json").readAllBytes()));
            JSONArray groups = data.getJSONObject("azure").getJSONArray("groups");
            // With %02d, i = 1 gives "team01" and i = 21 gives "team21"; member "u1" is bob, as
            // the team21 membership check shows.
            for (int i = 1; i <= 21; i++) {
                groups.put(new JSONObject().put("displayName", String.format("team%02d", i)).put("securityEnabled", false).put("members", new JSONArray().put("u1")));
            }
            return data.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * filter may be null, as the users test passes; useSAMAccountName changes how users are named.
     */
    private static ConnectorAPI api(boolean useSAMAccountName, SecurityGroupFilter filter) {
        AzureDirectory directory = new AzureDirectory(new Directory.Common("d1", "AZURE_AD"), "contoso", "app1", "s3cret", useSAMAccountName);
        directory.setSecurityGroupFilter(filter);
        return new AzureAdConnectorType().getConnectorApi(directory);
    }

    private static Map<String, UserItem> users(ConnectorAPI api) throws InterruptedException {
        Map<String, UserItem> users = new TreeMap<>();
        // A TreeMap keyed by name keeps the keys sorted for the string comparisons, and a second
        // user with the same name would replace the first.
        api.findAllUsers(user -> users.put(user.getName(), user));
        return users;
    }

    private static List<GroupItem> groups(ConnectorAPI api) throws InterruptedException {
        List<GroupItem> groups = new ArrayList<>();
        api.findAllGroups(groups::add);
        return groups;
    }

    /** Group name to the sorted names of its members. */
    private static Map<String, Set<String>> memberships(ConnectorAPI api, Collection<UserItem> users, Collection<GroupItem> groups, boolean nested) throws InterruptedException {
        // A TreeMap keeps group names sorted, and each member set is a TreeSet, so toString lists
        // the names in order.
        Map<String, Set<String>> memberships = new TreeMap<>();
        api.findAllMemberships(new HashSet<>(users), new HashSet<>(groups), membership -> memberships.put(membership.getName(),
                membership.getUserCollection().getUsers().stream().map(member -> member.getName()).collect(Collectors.toCollection(TreeSet::new))), nested);
        return memberships;
    }

    @Test
    public void usersAreNamedBySamAccountNameGuestMailUpnOrMail() throws InterruptedException {
        // useSAMAccountName off and no filter.
        Map<String, UserItem> users = users(api(false, null));
        // u5 has neither userPrincipalName nor mail and is left out
        assertEquals("[bob@contoso.example, carol@contoso.example, dan@example.com, eve@other.example]", users.keySet().toString());
        // eve is the guest, and her key is the Graph id u2 rather than her name.
        UserItem eve = users.get("eve@other.example");
        assertEquals(UserItem.UserType.GUEST, eve.getUserType());
        assertEquals("u2", eve.getKey());
        UserItem carol = users.get("carol@contoso.example");
        assertEquals("carol@contoso.example", carol.getEmail());
        // carol is returned even though she is inactive, flagged only by isActive.
        assertFalse(carol.isActive());
        assertEquals("Carol King", carol.getDisplayName());
        // dan, a service account, has no names and no user type
        UserItem dan = users.get("dan@example.com");
        assertEquals(null, dan.getDisplayName());
        assertEquals(UserItem.UserType.MEMBER, dan.getUserType());

        // With SAM account names on, only bob's name changes; the other users keep their mail or
        // UPN names.
        assertEquals("[bob, carol@contoso.example, dan@example.com, eve@other.example]", users(api(true, null)).keySet().toString());
    }

    @Test
    public void securityGroupsOnlyOrAllGroupsByTheFilter() throws InterruptedException {
        // The security-only filter keeps three groups in data order; the first gives the
        // description and id checked next.
        List<GroupItem> security = groups(api(false, SecurityGroupFilter.SECURITY_GROUPS_ONLY));
        assertEquals("[staff, devs, ops]", security.stream().map(GroupItem::getName).collect(Collectors.toList()).toString());
        assertEquals("All staff", security.get(0).getDescription());
        assertEquals("g1", security.get(0).getId());

        // 4 groups from the file plus 21 added gives 25; newsletter comes before the added teams
        // because the teams were appended after it.
        List<String> all = groups(api(false, SecurityGroupFilter.ALL_GROUPS)).stream().map(GroupItem::getName).collect(Collectors.toList());
        assertEquals(25, all.size());
        assertEquals("[staff, devs, ops, newsletter, team01]", all.subList(0, 5).toString());
    }

    @Test
    public void membershipsFlattenNestedGroupsThroughACycle() throws InterruptedException {
        ConnectorAPI api = api(false, SecurityGroupFilter.ALL_GROUPS);
        Map<String, UserItem> users = users(api);
        List<GroupItem> groups = groups(api);

        // devs and ops hold each other; newsletter's u5 is no included user
        Map<String, Set<String>> nested = memberships(api, users.values(), groups, true);
        // One entry for each of the 25 groups passed in.
        assertEquals(25, nested.size());
        // staff's only direct member is bob, so the other three arrive through nested groups, and
        // the devs–ops cycle is walked without looping.
        assertEquals("[bob@contoso.example, carol@contoso.example, dan@example.com, eve@other.example]", nested.get("staff").toString());
        assertEquals("[carol@contoso.example, dan@example.com, eve@other.example]", nested.get("devs").toString());
        assertEquals("[carol@contoso.example, dan@example.com, eve@other.example]", nested.get("ops").toString());
        // newsletter also holds u5, who is missing from users, so only bob is reported.
        assertEquals("[bob@contoso.example]", nested.get("newsletter").toString());
        assertEquals("[bob@contoso.example]", nested.get("team21").toString());

        // With nested off, only direct members are listed.
        Map<String, Set<String>> direct = memberships(api, users.values(), groups, false);
        assertEquals("[bob@contoso.example]", direct.get("staff").toString());
        assertEquals("[carol@contoso.example]", direct.get("devs").toString());

        // Dropping eve from the users passed in removes her from staff's flattened members, so
        // only the users supplied are reported.
        users.remove("eve@other.example");
        assertEquals("[bob@contoso.example, carol@contoso.example, dan@example.com]", memberships(api, users.values(), groups, true).get("staff").toString());

        GroupItem unknown = new GroupItem();
        unknown.setId("gone");
        unknown.setName("gone");
        ConnectorApiException e = assertThrows(ConnectorApiException.class, () -> memberships(api, users.values(), List.of(unknown), true));
        assertEquals(404, e.getStatus());
    }

    @Test
    public void pagingOverTopGivesTheSameResults() throws InterruptedException {
        // Baseline reads with the default page size.
        ConnectorAPI api = api(true, SecurityGroupFilter.ALL_GROUPS);
        Map<String, UserItem> users = users(api);
        List<GroupItem> groups = groups(api);
        Map<String, Set<String>> memberships = memberships(api, users.values(), groups, true);
        // Set before the second API is built and cleared in finally so that later tests in the
        // same JVM use the default page size.
        System.setProperty("connector.azure.top", "2");
        try {
            ConnectorAPI paged = api(true, SecurityGroupFilter.ALL_GROUPS);
            assertEquals(users.keySet(), users(paged).keySet());
            assertEquals(groups.stream().map(GroupItem::getName).collect(Collectors.toList()),
                    groups(paged).stream().map(GroupItem::getName).collect(Collectors.toList()));
            // Uses the users and groups from the unpaged reads, so only the paging differs between
            // the two membership maps.
            assertEquals(memberships, memberships(paged, users.values(), groups, true));
        } finally {
            System.clearProperty("connector.azure.top");
        }
    }
}
