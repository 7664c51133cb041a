/*
 * Builds an example host with three directories, three users and five identity providers, then
 * runs the SAML and OIDC evaluators against them. evaluate wraps a single UPN attribute and a
 * fixed recipe in a SAMLResponseEvaluationResult and passes it to evaluateResult, so the first
 * four tests vary only the provider and the incoming name. evaluateSaml instead parses a fixed
 * assertion and runs the full SAML evaluate path with different username priorities, name mappings
 * and email sources. The last test feeds a JSON profile to the OIDC evaluator.
 */
package org.obredor.atlaskerb.identityproviders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import examplehost.HostRule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Assertion;

/**
 * From an identity provider's answer to the product user: username transforms and the domain
 * policy against the host's users, then the SAML and OIDC evaluators on top of them.
 */
public class ResponseEvaluatorTest {
    /**
     * ada has no directory given and resolves to directory 1; bob is inactive in directory 2,
     * whose only allowed operation is UPDATE_USER; carl sits in directory 3. The providers look
     * users up by mail, by name part, by two regex pairs, by name part limited to the domain
     * example.com with creation of unknown users, and through OIDC.
     */
    @ClassRule
    public static final HostRule host = new HostRule("jira", "{directories: [{id: 1, name: 'Internal'},"
            + " {id: 2, name: 'Remote', type: 'CROWD', allowedOperations: ['UPDATE_USER']}, {id: 3, name: 'LDAP', type: 'CONNECTOR'}],"
            + " users: [{name: 'ada', displayName: 'Ada L', email: 'ada@example.com'}, {name: 'bob', directory: 2, active: false},"
            + " {name: 'carl', directory: 3, email: 'carl@corp.example'}]}")
            .withProvider("mail", "<provider name='ml' userLookupAttribute='MAIL'/>")
            .withProvider("namepart", "<provider name='np' userLookupTransform='NAME_PART' userUpdateNamePolicy='UPDATE_NAME'/>")
            .withProvider("regex", "<provider name='rx' userLookupTransform='REGEX'><regexTuples>"
                    + "<tuple key='0'><left>^CORP\\\\(.+)$</left><right>$1</right></tuple>"
                    + "<tuple key='1'><left>^(.+)@corp\\.example$</left><right>$1</right></tuple></regexTuples></provider>")
            .withProvider("domains", "<provider name='kd' userLookupTransform='NAME_PART' usernamePolicy='KNOWN_DOMAINS'"
                    + " knownDomains='example.com' userNotFoundPolicy='CREATE'/>")
            .withProvider("oidc", "<provider name='o' protocol='OIDC' userUpdateEmailPolicy='UPDATE_EMAIL' oidcClientId='c'"
                    + " oidcClientSecret='s' oidcClientSecretExpiry='0' oidcDiscoveryUrl='http://localhost:1/x' oidcScopes='openid'/>");

    /**
     * UPN with no custom attribute name, used as the username priority.
     */
    private static final List<Pair<UsernameAttribute, String>> UPN = List.of(Pair.of(UsernameAttribute.UPN, null));

    private static IdpConfiguration provider(String id) {
        return host.bean(IdpConfManager.class).getIdentityProviderById(id);
    }

    /**
     * The attribute and the recipe always carry idpUsername, but the recipe's name and mail are
     * always Carol's, which is what the domain test's creatable user relies on.
     */
    private static FederatedIdentityResponseEvaluationResult evaluate(String providerId, String idpUsername) {
        IdpConfiguration idp = provider(providerId);
        SAMLResponseEvaluationResult result = new SAMLResponseEvaluationResult((SamlIdpConfiguration) idp,
                List.of(new AttributeInfo("upn", idpUsername, UsernameAttribute.UPN)), null, UPN, IdpConfManager.NAME_ATTRIBUTE_MAPPING.FULL_NAME);
        UserRecipe recipe = new UserRecipe(new UserProperty("upn", idpUsername), new UserProperty("cn", "Carol C"), new UserProperty("mail", "carol@example.com"));
        return host.bean(SAMLResponseEvaluator.class).evaluateResult(idp, result, recipe, true).get();
    }

    @Test
    public void namePartLooksUpTheLocalPart() {
        FederatedIdentityResponseEvaluationResult found = evaluate("namepart", "Ada@Example.COM");
        assertEquals("Ada", found.getSearchedUsername());
        assertEquals("example.com", found.getUserDomain());
        assertEquals(ResponseEvaluationCode.SUCCESS, found.getCode());
        assertEquals("ada", found.getUsername());
        assertEquals("Ada L", found.getUserProfile().getFullName());
        assertEquals(Long.valueOf(1), found.getResolvedUserDirectory().getId());
        assertFalse(found.isReadOnlyDirectory());
        // The recipe carries the transformed username.
        assertEquals("Ada", found.getUserRecipe().getUsername().getValue());

        // bob has no domain part, so the domain is null; he is found but inactive, and his
        // directory is reported as read-only.
        FederatedIdentityResponseEvaluationResult inactive = evaluate("namepart", "bob");
        assertEquals(ResponseEvaluationCode.USER_INACTIVE, inactive.getCode());
        assertNull(inactive.getUserDomain());
        assertTrue(inactive.isReadOnlyDirectory());
    }

    @Test
    public void regexTransformUsesTheFirstMatchingPairElseTheRawName() {
        // The first pair strips the CORP\ prefix, and the second pair strips the @corp.example
        // suffix.
        assertEquals("ada", evaluate("regex", "CORP\\ada").getUsername());
        assertEquals("ada", evaluate("regex", "ada@corp.example").getSearchedUsername());
        // No pair matches, so the raw name is searched and not found.
        FederatedIdentityResponseEvaluationResult unknown = evaluate("regex", "ada@elsewhere.example");
        assertEquals("ada@elsewhere.example", unknown.getSearchedUsername());
        assertEquals(ResponseEvaluationCode.USER_NOT_FOUND, unknown.getCode());
        // No create or update policy: no recipe.
        assertNull(unknown.getUserRecipe());
    }

    @Test
    public void knownDomainPolicyRejectsOtherAndMissingDomains() {
        // The domain is matched without regard to case.
        assertEquals(ResponseEvaluationCode.SUCCESS, evaluate("domains", "ada@EXAMPLE.com").getCode());
        FederatedIdentityResponseEvaluationResult other = evaluate("domains", "ada@other.org");
        assertEquals(ResponseEvaluationCode.DOMAIN_NOT_ALLOWED, other.getCode());
        assertEquals("other.org", other.getUserDomain());
        // A name without a domain is rejected, just as a foreign domain is.
        assertEquals(ResponseEvaluationCode.DOMAIN_NOT_ALLOWED, evaluate("domains", "ada").getCode());
        // An unknown user of a known domain can be created from a complete recipe.
        FederatedIdentityResponseEvaluationResult creatable = evaluate("domains", "carol@example.com");
        // carol is no host user, but the create policy makes the result succeed with no resolved
        // principal and a recipe named "carol".
        assertNull(creatable.getResolvedPrincipalEntry());
        assertEquals(ResponseEvaluationCode.SUCCESS, creatable.getCode());
        assertEquals("carol", creatable.getUserRecipe().getUsername().getValue());
    }

    @Test
    public void mailLookupSearchesLdapDirectoriesOnly() {
        FederatedIdentityResponseEvaluationResult found = evaluate("mail", "Carl@Corp.example");
        assertEquals("carl", found.getUsername());
        assertEquals(Long.valueOf(3), found.getResolvedUserDirectory().getId());
        assertEquals(ResponseEvaluationCode.USER_NOT_FOUND, evaluate("mail", "ada@example.com").getCode());
    }

    /**
     * A NameID plus six attributes; Role carries the values b, a and a to test de-duplication.
     */
    private static final String ASSERTION = "<saml2:Assertion xmlns:saml2='urn:oasis:names:tc:SAML:2.0:assertion' ID='_a1'"
            + " IssueInstant='2026-01-01T00:00:00Z' Version='2.0'><saml2:Issuer>http://localhost/idp</saml2:Issuer>"
            + "<saml2:Subject><saml2:NameID Format='urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress'>ada.nameid@example.com</saml2:NameID>"
            + "<saml2:SubjectConfirmation Method='urn:oasis:names:tc:SAML:2.0:cm:bearer'/></saml2:Subject><saml2:AttributeStatement>"
            + attribute("upn", "ada@example.com") + attribute("displayName", "A. L.") + attribute("givenname", "Ada")
            + attribute("surname", "Lovelace") + attribute("mail", "ada.mail@example.com") + attribute("Role", "b", "a", "a")
            + "</saml2:AttributeStatement></saml2:Assertion>";

    /**
     * Values are appended as they are, so they must be plain text without markup characters.
     */
    private static String attribute(String name, String... values) {
        StringBuilder xml = new StringBuilder("<saml2:Attribute Name='" + name + "'>");
        for (String value : values) {
            xml.append("<saml2:AttributeValue>").append(value).append("</saml2:AttributeValue>");
        }
        return xml.append("</saml2:Attribute>").toString();
    }

    private static SAMLResponseEvaluationResult evaluateSaml(List<Pair<UsernameAttribute, String>> priority, String name, String givenName,
                                                            IdpConfManager.NAME_ATTRIBUTE_MAPPING mapping, String email) throws Exception {
        // Always uses the namepart provider and its lookup attribute and transform, and adds the
        // parsed assertion to a validation result stamped with the current time.
        SamlIdpConfiguration idp = (SamlIdpConfiguration) provider("namepart");
        SamlResponseValidationResult validated = new SamlResponseValidationResult(null, null, null, DateTime.now());
        validated.getAssertions().add((Assertion) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                new ByteArrayInputStream(ASSERTION.getBytes(StandardCharsets.UTF_8))));
        return host.bean(SAMLResponseEvaluator.class).evaluate(idp, validated, priority, idp.getUserLookupAttribute(),
                idp.getUserLookupTransform(), name, givenName, "surname", mapping, email, true);
    }

    @Test
    public void samlEvaluationReadsAttributesNameIdAndRecipe() throws Exception {
        SAMLResponseEvaluationResult result = evaluateSaml(UPN, null, null, IdpConfManager.NAME_ATTRIBUTE_MAPPING.FULL_NAME, null);
        // The NameID is listed first, ahead of the statement's attributes.
        AttributeInfo nameId = result.getAttributeInfos().get(0);
        assertEquals(UsernameAttribute.NAME_ID, nameId.getUsernameAttribute());
        assertEquals("ada.nameid@example.com", nameId.getValue());
        assertEquals(9, result.getAttributeInfos().size());
        assertEquals(ResponseEvaluationCode.SUCCESS, result.getCode());
        assertEquals("ada", result.getUsername());
        UserRecipe recipe = result.getUserRecipe();
        assertEquals("ada", recipe.getUsername().getValue());
        // Auto-detected: given name and surname win over the display name; the first known email attribute.
        assertEquals("Ada Lovelace", recipe.getName().getValue());
        assertArrayEquals(new String[]{"givenname", "surname"}, recipe.getName().getAttributeNames());
        assertEquals("ada.mail@example.com", recipe.getEmail().getValue());
        // The three Role values collapse to the set {a, b}.
        assertEquals(Set.of("a", "b"), host.bean(SAMLResponseEvaluator.class).findSamlGroups(result.getSamlResult().getAssertions()));

        // The first priority entry found: a custom username attribute; first and last name from the configured attributes, email from the NameID.
        SAMLResponseEvaluationResult custom = evaluateSaml(List.of(Pair.of(UsernameAttribute.WINDOWS_ACCOUNT_NAME, null),
                Pair.of(UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "mail")), null, "givenname",
                IdpConfManager.NAME_ATTRIBUTE_MAPPING.FIRST_AND_LAST_NAME, UsernameAttribute.NAME_ID.name());
        assertEquals("ada.mail", custom.getSearchedUsername());
        assertEquals(ResponseEvaluationCode.USER_NOT_FOUND, custom.getCode());
        assertEquals("Ada Lovelace", custom.getUserRecipe().getName().getValue());
        assertEquals("ada.nameid@example.com", custom.getUserRecipe().getEmail().getValue());

        // The only priority entry is absent, so evaluation stops with USERNAME_ATTRIBUTE_NOT_FOUND
        // and builds no recipe.
        SAMLResponseEvaluationResult missing = evaluateSaml(List.of(Pair.of(UsernameAttribute.WINDOWS_ACCOUNT_NAME, null)), "NAME_ID", null,
                IdpConfManager.NAME_ATTRIBUTE_MAPPING.FULL_NAME, null);
        assertEquals(ResponseEvaluationCode.USERNAME_ATTRIBUTE_NOT_FOUND, missing.getCode());
        assertNull(missing.getUserRecipe());
    }

    @Test
    public void oidcEvaluationReadsTheProfile() {
        OidcIdpConfiguration idp = (OidcIdpConfiguration) provider("oidc");
        OidcResponseEvaluator evaluator = host.bean(OidcResponseEvaluator.class);
        // email is an array; the recipe takes its first element.
        JSONObject profile = new JSONObject("{sub: '123', preferred_username: 'Ada', given_name: 'Ada', family_name: 'Lovelace',"
                + " email: ['ada@example.com', 'other@example.com'], id_token: 'x', groups: ['devs', 'ops']}");
        List<Pair<UsernameAttribute, String>> priority = List.of(Pair.of(UsernameAttribute.PREFERRED_USERNAME, null));
        OidcResponseEvaluationResult result = evaluator.evaluate(idp, profile, priority, null, "given_name", "family_name",
                IdpConfManager.NAME_ATTRIBUTE_MAPPING.FIRST_AND_LAST_NAME, "email", true);
        assertFalse(result.isFailed());
        assertEquals(ResponseEvaluationCode.SUCCESS, result.getCode());
        // "Ada" from preferred_username resolves to the host user ada.
        assertEquals("ada", result.getUsername());
        assertEquals(6, result.getAttributeInfos().size());
        assertEquals("Ada Lovelace", result.getUserRecipe().getName().getValue());
        assertEquals("ada@example.com", result.getUserRecipe().getEmail().getValue());
        assertEquals(Set.of("devs", "ops"), evaluator.findOidcGroups(profile, Set.of("groups", "roles")));

        // Without preferred_username, no priority attribute is left, so the evaluation is marked
        // failed.
        profile.remove("preferred_username");
        OidcResponseEvaluationResult failed = evaluator.evaluate(idp, profile, priority, "name", null, null,
                IdpConfManager.NAME_ATTRIBUTE_MAPPING.FULL_NAME, "email", true);
        assertTrue(failed.isFailed());
        assertEquals(ResponseEvaluationCode.FAILED_EVALUATION, failed.getCode());
    }
}
