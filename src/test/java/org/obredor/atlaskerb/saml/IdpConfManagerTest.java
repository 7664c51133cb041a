/*
 * Checks two parts of IdpConfManager on a "jira" host: that provider.xml reads back every setting
 * it was given, and how hasRequiredGroupsForCreation decides whether a user may be created. COMMON
 * and CHILDREN hold the attributes and child elements shared by the SAML provider saml1 and the
 * OIDC provider oidc1, so both carry the same wide set of settings. The round-trip test edits both
 * through IdpConfigurationBuilder, saves them, restarts the host and compares what the new manager
 * reads. The policy providers come from policy(); allowsCreation runs group evaluation on them as
 * a login does before asking.
 */
package org.obredor.atlaskerb.saml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import examplehost.HostRule;

import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.ClassRule;
import org.junit.Test;
import org.obredor.atlaskerb.identityproviders.GroupEvaluation;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.samllib.tools.SamlKeyGenerator;

public class IdpConfManagerTest {
    /**
     * Made once; the same bytes go into saml1's certificate element and are compared after the
     * restart.
     */
    private static final byte[] CERT = cert();
    /**
     * Begins with a space so it can follow other attributes; comma lists such as knownDomains have
     * spaces after the commas, which the reads later show trimmed.
     */
    private static final String COMMON = " mfaRequired='true' mfaAttribute='amr' userUpdateNamePolicy='UPDATE_NAME'"
            + " userUpdateEmailPolicy='UPDATE_EMAIL' userActivatePolicy='ACTIVATE' usernamePolicy='KNOWN_DOMAINS'"
            + " defaultGroups='users, staff' defaultGroupsRules='{\"staff\":\"adm.*\"}' knownDomains='example.com, example.org'"
            + " autoAddKnownDomains='true' createAllIncomingGroups='true' removeNonIdpGroupsFromUser='true' singleLogoutEnabled='true'"
            + " atLeastOneManagedGroupRequiredForJITCreation='true' autoCreateUserPolicy='MATCHED_GROUPS' hostedDomain='true'"
            + " userLookupTransform='REGEX' authenticatedAnonymousBrowsingEnabled='true' idpGroupsAttribute='groups,roles'"
            + " userProfileKeyMapping='{\"department\":\"dept\"}' jitDirectory='1' customSurnameAttribute='sn'"
            + " singleLogoutReturnURL='http://localhost/bye' redirectPolicy='USER_GROUP' userDirectories='1, 2' redirectGroups='g1'"
            + " visible='true' invertRedirectGroups='true' knownAutoRedirect='false' sendLoginHint='false' tlsFingerprint='AB:CD'";
    private static final String CHILDREN = "<managedGroup name='devs'/><autoGroup name='auto1'/>"
            + "<regexTuples><tuple key='0'><left>^(.*)@corp$</left><right>$1</right></tuple></regexTuples>"
            + "<jsmRedirectProperties redirectPolicy='NONE' redirectGroups='jsm' visible='true'/>"
            + "<usernameAttributePriority><tuple key='0'><left>PREFERRED_USERNAME</left><right/></tuple></usernameAttributePriority>";

    /**
     * ada is in staff; the host also has devs, ops and users, the names the policy providers'
     * groups use.
     */
    @ClassRule
    public static final HostRule host = new HostRule("jira", "{users: [{name: 'ada', groups: ['staff']}], groups: ['devs', 'ops', 'users']}")
            .withProvider("saml1", "<provider name='Corp SAML' kind='OKTA' protocol='SAML' idpURL='http://localhost/sso'"
                    + " userNotFoundPolicy='REJECT' userLookupAttribute='MAIL' encryptedAssertionsRequired='true'"
                    + " instantLoginUrlInSession='true' usePostBinding='true' requestedAuthnContextPolicy='CUSTOM'"
                    + " requestedAuthnContextComparison='MINIMUM' authnContextClassRef='urn:ctx' issuerPolicy='CUSTOM' issuer='urn:sp'"
                    + " allowCreate='FALSE' nameIdFormat='CUSTOM' customNameIdFormat='urn:fmt' autoRefreshMetadataEnabled='true'"
                    + " sessionIdentificationValidationPolicy='NAME_ID' singleLogoutServiceURL='http://localhost/slo'"
                    + " metadataURL='http://localhost/md'" + COMMON + ">" + CHILDREN
                    + "<certificate>" + Base64.encodeBase64String(CERT) + "</certificate></provider>")
            .withProvider("oidc1", "<provider name='Corp OIDC' kind='KEYCLOAK' protocol='OIDC' userNotFoundPolicy='CREATE'"
                    + " oidcClientId='client' oidcClientSecret='secret' oidcClientSecretExpiry='1700000000000'"
                    + " oidcDiscoveryUrl='http://localhost:1/.well-known/openid-configuration' oidcScopes='openid, email'"
                    + " oidcIssuerAllowList='http://localhost:1'" + COMMON + ">" + CHILDREN + "</provider>")
            .withProvider("required", policy("false", "ALWAYS", "<managedGroup name='devs'/>"))
            .withProvider("optional", "<provider name='optional'><managedGroup name='devs'/></provider>")
            .withProvider("matched", policy("true", "MATCHED_GROUPS", "<managedGroup name='ops'/><autoGroup name='devs'/>"))
            .withProvider("anygroup", policy("true", "ANY_GROUP", ""))
            .withProvider("always", policy("true", "ALWAYS", ""));

    /**
     * A provider with the managed-group rule on, the given createAllIncomingGroups and
     * autoCreateUserPolicy, and the given group elements.
     */
    private static String policy(String createAll, String autoCreateUserPolicy, String groups) {
        return "<provider name='p' atLeastOneManagedGroupRequiredForJITCreation='true' createAllIncomingGroups='" + createAll
                + "' autoCreateUserPolicy='" + autoCreateUserPolicy + "'>" + groups + "</provider>";
    }

    private static byte[] cert() {
        try {
            // The certificate stored under the alias "myCert", as DER-encoded bytes.
            return new SamlKeyGenerator(new SecureRandom()).generateKeyStore("idp.example.com", "pw").getCertificate("myCert").getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void providerXmlReadsBackTheSameSamlAndOidcSettings() throws Exception {
        IdpConfManager manager = host.bean(IdpConfManager.class);
        // A builder without changes builds the same settings.
        assertSameSettings(manager.getSamlIdpById("saml1"), IdpConfigurationBuilder.ofGeneric(manager.getSamlIdpById("saml1")).build());
        assertSameSettings(manager.getOidcIdpById("oidc1"), IdpConfigurationBuilder.ofGeneric(manager.getOidcIdpById("oidc1")).build());
        // The builder starts from the stored saml1 and changes several single values and replaces
        // whole lists; the remaining settings keep the seed's values.
        IdpConfigurationBuilder.Saml samlBuilder = IdpConfigurationBuilder.of(manager.getSamlIdpById("saml1"))
                .setIdpUrl("http://localhost/sso2")
                .setName("Corp SAML 2")
                .setCustomNameAttribute("displayName")
                .setCustomEmailAttribute("mail")
                .setNameAttributeMapping(IdpConfManager.NAME_ATTRIBUTE_MAPPING.FIRST_AND_LAST_NAME)
                .setUserLookupAttribute(IdpConfiguration.UserLookupAttribute.SAMACCOUNTNAME)
                .setManagedGroups(List.of(new ManagedGroup("devs"), new ManagedGroup("ops")))
                .setUsernameAttributePriority(List.of(Pair.of(UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "uid"), Pair.of(UsernameAttribute.UPN, null)));
        // Adding to the builder's known domains changes the built configuration, and the new
        // domain is read back after the seed's two, in order.
        samlBuilder.getKnownDomains().add("example.net");
        SamlIdpConfiguration saml = samlBuilder.build();
        // saml1 is saved with addIdpConfiguration, oidc1 with updateIdpConfiguration; both ids
        // exist already.
        manager.addIdpConfiguration(saml);
        OidcIdpConfiguration oidc = IdpConfigurationBuilder.of(manager.getOidcIdpById("oidc1"))
                .setOidcClientId("client2")
                .setOidcClientSecret("secret2")
                .setOidcDiscoveryUrl("http://localhost:2/.well-known/openid-configuration")
                .setScopes(new LinkedHashSet<>(List.of("openid", "profile", "groups")))
                .setIssuerAllowList(new String[]{"http://localhost:2"})
                .setCustomGivenNameAttribute("given_name")
                .setUsernamePolicy(IdpConfiguration.UsernamePolicy.ANY)
                .build();
        manager.updateIdpConfiguration(oidc);

        // After the restart, host.bean gives a manager that reads the providers back from disk.
        host.restart();
        IdpConfManager fresh = host.bean(IdpConfManager.class);
        SamlIdpConfiguration samlRead = fresh.getSamlIdpById("saml1");
        OidcIdpConfiguration oidcRead = fresh.getOidcIdpById("oidc1");
        assertSameSettings(saml, samlRead);
        assertSameSettings(oidc, oidcRead);

        // The builder's changes and the seed's values were both saved.
        assertEquals("http://localhost/sso2", samlRead.getIdpURL());
        assertEquals(List.of("example.com", "example.org", "example.net"), List.copyOf(samlRead.getKnownDomains()));
        assertEquals(List.of(Pair.of(UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "uid"), Pair.of(UsernameAttribute.UPN, null)), samlRead.getUsernameAttributePriority());
        assertEquals(List.of("devs", "ops"), names(samlRead.getManagedGroups()));
        // The seed's certificate comes back byte for byte as the first signing certificate.
        assertArrayEquals(CERT, samlRead.getSigningCerts().get(0));
        // The JSM redirect policy from CHILDREN, which the builder never touched, survives the
        // save.
        assertEquals(IdpConfiguration.RedirectPolicy.NONE, samlRead.getJsmRedirectProperties().getRedirectPolicy());
        assertEquals("client2", oidcRead.getClientId());
        assertEquals(Set.of("openid", "profile", "groups"), oidcRead.getScopes());
        // The seed's secret expiry passes through the builder and the save unchanged, as a Long.
        assertEquals(Long.valueOf(1700000000000L), oidcRead.getClientSecretExpiry());
    }

    private static void assertSameSettings(IdpConfiguration expected, IdpConfiguration actual) {
        // The JSON forms are compared as maps, then a few settings are compared through their own
        // getters.
        assertEquals(expected.asJson().toMap(), actual.asJson().toMap());
        assertEquals(expected.mfaRequired(), actual.mfaRequired());
        assertEquals(expected.getMfaAttribute(), actual.getMfaAttribute());
        assertEquals(expected.getAutoCreateUserPolicy(), actual.getAutoCreateUserPolicy());
        assertEquals(names(expected.getAutoGroups()), names(actual.getAutoGroups()));
        assertEquals(expected.getUserProfileKeyMap(), actual.getUserProfileKeyMap());
        assertEquals(expected.getProtocol(), actual.getProtocol());
    }

    private static List<String> names(List<ManagedGroup> groups) {
        return groups.stream().map(ManagedGroup::getName).collect(Collectors.toList());
    }

    @Test
    public void requiredGroupsForCreationFollowThePolicy() {
        // Managed-group rule: on, with a managed group, and incoming groups not created.
        assertTrue(allowsCreation("required", "devs", "other"));
        // With only an unmanaged group incoming, creation is refused.
        assertFalse(allowsCreation("required", "other"));
        // Rule switched off: no group is needed.
        assertTrue(allowsCreation("optional"));
        // With createAllIncomingGroups the auto-create policy decides, and the managed-group rule is skipped.
        assertTrue(allowsCreation("matched", "devs"));
        // ops is managed, but in this mode only auto groups are matched, so ops and "other" match
        // nothing.
        assertFalse(allowsCreation("matched", "ops", "other"));
        // ANY_GROUP refuses a login with no incoming groups and accepts one with any group.
        assertFalse(allowsCreation("anygroup"));
        assertTrue(allowsCreation("anygroup", "other"));
        assertTrue(allowsCreation("always"));
        // Any exception gives false.
        assertFalse(IdpConfManager.hasRequiredGroupsForCreation(host.bean(IdpConfManager.class).getIdentityProviderById("always"), null));
        assertFalse(IdpConfManager.hasRequiredGroupsForCreation(null, new GroupEvaluation()));
    }

    /** Evaluates the response's groups as the login does, then asks whether the user may be created. */
    private static boolean allowsCreation(String providerId, String... idpGroups) {
        IdpConfiguration idp = host.bean(IdpConfManager.class).getIdentityProviderById(providerId);
        GroupEvaluation groupEvaluation = new GroupEvaluation();
        // The groups to match are the auto groups in createAllIncomingGroups mode and the managed
        // groups otherwise, the same choice the createAll flag passed next to them describes.
        host.bean(SAMLResponseEvaluator.class).evaluateGroups("ada", idp.isCreateAllIncomingGroups() ? idp.getAutoGroups() : idp.getManagedGroups(),
                Set.of(idpGroups), groupEvaluation, idp.isCreateAllIncomingGroups(), true);
        return IdpConfManager.hasRequiredGroupsForCreation(idp, groupEvaluation);
    }
}
