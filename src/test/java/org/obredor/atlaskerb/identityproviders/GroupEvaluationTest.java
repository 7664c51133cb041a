/*
 * Runs SAMLResponseEvaluator.evaluateGroups on an example host that holds ada and bea, then
 * applies the resulting GroupEvaluation to the host through HostApp and checks the user's groups.
 * evaluateGroups must fill the evaluation first; then setManagedGroups and setDefaultGroups, or
 * syncUserIdpGroups, apply it. All tests share one host rule, so group changes persist across
 * tests; each test works on a different user.
 */
package org.obredor.atlaskerb.identityproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.user.UserManager;

import examplehost.HostRule;

import java.security.Principal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Test;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;

/** Group changes of a login, applied to the host's users through the host adapter. */
public class GroupEvaluationTest {
    /**
     * The groups devs and users exist up front; ada starts in staff, ops and legacy, and bea in
     * staff and legacy.
     */
    @ClassRule
    public static final HostRule host = new HostRule("jira", "{groups: ['devs', 'users'], users: ["
            + "{name: 'ada', groups: ['staff', 'ops', 'legacy']}, {name: 'bea', groups: ['staff', 'legacy']}]}");

    private static HostApp hostApp() {
        return host.bean(HostAppFactory.class).getInstance();
    }

    /**
     * createAllIncomingGroups is passed through; the evaluation object is filled in place and
     * returned.
     */
    private static GroupEvaluation evaluate(String username, List<ManagedGroup> groups, Set<String> idpGroups, boolean createAllIncomingGroups) {
        GroupEvaluation evaluation = new GroupEvaluation();
        host.bean(SAMLResponseEvaluator.class).evaluateGroups(username, groups, idpGroups, evaluation, createAllIncomingGroups, false);
        return evaluation;
    }

    private static List<ManagedGroup> managed(String... names) {
        return List.of(names).stream().map(ManagedGroup::new).collect(Collectors.toList());
    }

    @Test
    public void managedGroupsFollowTheResponseAndDefaultGroupsAreAdded() {
        Principal ada = host.bean(UserManager.class).resolve("ada");
        // Managed devs, ops and staff; the identity provider sends devs and newgroup, and newgroup
        // is neither managed nor a host group, so it is reported as unknown and not created.
        GroupEvaluation evaluation = evaluate("ada", managed("devs", "ops", "staff"), Set.of("devs", "newgroup"), false);
        assertEquals(Set.of("newgroup"), evaluation.getUnknownIdpGroups());
        Set<String> defaultGroups = Set.of("users", "ops");
        // Both calls return true here, where every change goes through, and false for the unknown
        // user in the last test.
        assertTrue(evaluation.setManagedGroups(hostApp(), ada, defaultGroups));
        assertTrue(evaluation.setDefaultGroups(hostApp(), ada, defaultGroups));
        // devs joined, staff left, ops kept as a default group, users added, the unmanaged legacy untouched.
        assertEquals(Set.of("devs", "legacy", "ops", "users"), hostApp().getGroupNamesForUser("ada"));
        assertFalse(hostApp().isExistingGroup("newgroup"));
    }

    @Test
    public void allIncomingGroupsAreCreatedAndSynced() {
        Principal bea = host.bean(UserManager.class).resolve("bea");
        // With no managed groups and createAllIncomingGroups on, "created" already exists after
        // evaluation, before anything is applied.
        GroupEvaluation evaluation = evaluate("bea", managed(), Set.of("devs", "created"), true);
        assertTrue(hostApp().isExistingGroup("created"));
        // Returns false here, where the sync goes through, and true for the unknown user later;
        // bea loses staff, while legacy stays because it is in the set passed.
        assertFalse(evaluation.syncUserIdpGroups(hostApp(), bea, true, Set.of("legacy")));
        assertEquals(Set.of("created", "devs", "legacy"), hostApp().getGroupNamesForUser("bea"));
    }

    @Test
    public void aFailedChangeIsReported() {
        // A principal that no host user matches, so every change fails.
        Principal ghost = () -> "ghost";
        GroupEvaluation evaluation = evaluate("ghost", managed("devs"), Set.of("devs"), false);
        assertFalse(evaluation.setManagedGroups(hostApp(), ghost, Set.of()));
        assertFalse(evaluation.setDefaultGroups(hostApp(), ghost, Set.of("users")));
        assertTrue(evaluation.syncUserIdpGroups(hostApp(), ghost, false, Set.of()));
    }
}
