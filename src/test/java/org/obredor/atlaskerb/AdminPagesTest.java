/*
 * Drives the plug-in's admin pages over HTTP against a host started once for each product
 * parameter, "jira" and "confluence", and checks both the HTML and the stored configuration. The
 * idp class rule starts one local identity provider server for the whole class before any instance
 * is built. Each constructor then reads that server's URLs and signing certificate into two
 * provider definitions, corp-saml and corp-oidc, for a fresh host rule. Before each test, setUp
 * logs the admin in, records a SAML login test and saves an Azure AD connector c1. The tests then
 * read back through host.bean to confirm what a page saved or refused to save.
 */
package org.obredor.atlaskerb;

import static examplehost.HostRule.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import examplehost.HostRule;
import idpstandin.IdpStandInRule;

import io.vavr.collection.HashMap;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.azure.AzureDirectory;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.ObjectTypeFilter;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.filters.ConnectorFilter.SelectionMode;
import org.obredor.atlaskerb.connector.model.filters.GroupFilter;
import org.obredor.atlaskerb.connector.model.filters.UserMembershipFilter;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.saml.IdpConfManager;

/**
 * The admin pages on the example host as Jira and as Confluence, with a SAML and an OIDC provider
 * (from the stand-ins) and an Azure AD connector directory.
 */
@RunWith(Parameterized.class)
public class AdminPagesTest {

    /**
     * Path prefix of every plug-in servlet page under test.
     */
    private static final String PLUGIN = "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin";
    /**
     * The four admin pages that both access tests walk: anonymous visitors must be sent to login
     * and the non-admin user refused. The last one carries a query string, so it also checks that
     * os_destination is URL-encoded.
     */
    private static final List<String> PAGES = List.of(PLUGIN + "/debuginfo", PLUGIN + "/providers/corp-saml/overview",
            PLUGIN + "/providers/corp-oidc/config", PLUGIN + "/connectors/user-filtering?id=c1");
    /**
     * Shared by the idp rule and every host, in JSON that org.json reads with single quotes. The
     * test that reads the host's directories by index relies on their order: index 1 is the LDAP
     * directory and index 2 is the Crowd one, and each carries a password attribute that must come
     * out masked. The admin user is in both products' admin groups, so one login works for either
     * parameter. The OIDC client id and secret match the corp-oidc provider below.
     */
    private static final String DATA = "{directories: [{id: 1, name: 'Internal directory'},"
            + " {id: 2, name: 'LDAP', type: 'CONNECTOR', attributes: {'ldap.url': 'ldap://localhost', 'ldap.password': 'ldap-s3cret'}},"
            + " {id: 3, name: 'Crowd', type: 'CROWD', attributes: {'application.password': 'crowd-s3cret'}}],"
            + " users: [{name: 'admin', password: 'admin', groups: ['jira-administrators', 'confluence-administrators']},"
            + " {name: 'alice', password: 'alice', groups: ['jira-users']}], oidcClients: [{clientId: 'atlas', clientSecret: 'oidc-s3cret'}]}";

    /**
     * JUnit runs this rule's before around the whole class, so the constructor can already call
     * idp.url and idp.certificate.
     */
    @ClassRule
    public static final IdpStandInRule idp = new IdpStandInRule(DATA);

    /**
     * Assigned in the constructor and applied per test method, so each test gets a host whose
     * stored settings are untouched by earlier tests.
     */
    @Rule
    public final HostRule host;
    private final String product;
    private final String samlSso;
    private final String issuer;
    /**
     * Set in setUp; an HTTP client that carries the admin's session.
     */
    private HttpClient admin;

    /**
     * The "{0}" name puts the product into each test's reported name.
     */
    @Parameterized.Parameters(name = "{0}")
    public static List<String> products() {
        return List.of("jira", "confluence");
    }

    /**
     * Builds the two provider definitions from the running idp. In corp-saml, the username
     * priority lists the custom attribute uid first and the Name ID second; the overview test
     * expects exactly this numbered order. userDirectories='1' is why that page lists "Internal
     * directory". The certificate is fetched over HTTP on every instantiation. In corp-oidc, the
     * issuer allow list starts with only the discovered issuer, and the issuer test extends it.
     */
    public AdminPagesTest(String product) throws Exception {
        this.product = product;
        samlSso = idp.url("/saml/sso");
        issuer = idp.url("/oidc");
        host = new HostRule(product, DATA)
                .withProvider("corp-saml", "<provider name='Corp SAML' protocol='SAML' idpURL='" + samlSso + "'"
                        + " knownDomains='example.com,corp.example' userDirectories='1'><usernameAttributePriority>"
                        + "<tuple key='0'><left>CUSTOM_SAML_ATTRIBUTE_NAME</left><right>uid</right></tuple>"
                        + "<tuple key='1'><left>NAME_ID</left><right/></tuple></usernameAttributePriority>"
                        + "<certificate>" + idp.certificate() + "</certificate></provider>")
                .withProvider("corp-oidc", "<provider name='Corp OIDC' protocol='OIDC' oidcClientId='atlas' oidcClientSecret='oidc-s3cret'"
                        + " oidcClientSecretExpiry='0' oidcDiscoveryUrl='" + issuer + "/.well-known/openid-configuration'"
                        + " oidcScopes='openid,email' oidcIssuerAllowList='" + issuer + "' knownDomains='oidc.example'"
                        + " usernameAttribute='PREFERRED_USERNAME'/>");
    }

    /** Logs in, stores connector c1 through ConnectorConfManager and records login test _t1 of the SAML provider. */
    @Before
    public void setUp() throws Exception {
        // Every test's admin requests go through this session.
        admin = host.login("admin", "admin");
        // Records a SAML login test with request id _t1. The debug info test finds it in
        // testResults, and the SAML overview links to it as evaluate-test?id=_t1.
        host.bean(IdpConfManager.class).recordTestStarted("corp-saml", "_t1", "<samlp:AuthnRequest xmlns:samlp="
                + "'urn:oasis:names:tc:SAML:2.0:protocol' ID='_t1' Version='2.0' IssueInstant='2026-01-01T00:00:00Z'/>", "127.0.0.1");
        // The secret string given here is among those the debug info test requires to be absent
        // from the page.
        AzureDirectory connector = new AzureDirectory(new Directory.Common("c1", "AZURE_AD"), "t1", "app1", "azure-s3cret", false);
        // On the user-filtering page this filter is expected under the form field "groups"
        // (INCLUDE_SUBSET, kept value staff).
        connector.setUserMembershipFilter(new UserMembershipFilter(SelectionMode.INCLUDE_SUBSET, Set.of("staff"), Set.of()));
        // This filter is expected under the form field "memberships" (EXCLUDE_SUBSET, value
        // newsletter).
        connector.setGroupFilter(new GroupFilter(SelectionMode.EXCLUDE_SUBSET, Set.of(), Set.of("newsletter")));
        // The non-admin test checks that this value is still USERS_ONLY after its refused post.
        connector.setObjectTypeFilter(ObjectTypeFilter.USERS_ONLY);
        // Saving through the manager is what makes getDirectory("c1"), the debug info and the
        // user-filtering page find the connector.
        host.bean(ConnectorConfManager.class).saveOrEdit(connector);
    }

    @Test
    public void debugInfoShowsEveryComponentWithSecretsMasked() throws Exception {
        // Adds an OIDC test record whose data has state s1 and a client_secret. Debug info must
        // show s1 as the record id while keeping the secret out of the page.
        host.bean(IdpConfManager.class).recordOidcTestStarted("corp-oidc", null,
                host.bean(OidcLibWrapper.class).createOidcData(HashMap.of("state", "s1", "client_secret", "oidc-s3cret")).get());
        // A global setting that debug info is expected to report under kerbConfManager.
        host.bean(PluginSettingsFactory.class).createGlobalSettings().put("errorPageMessage", "Call the help desk");

        // The raw body is searched, so a secret fails the test wherever it appears, HTML-escaped
        // JSON included.
        String page = host.get(admin, PLUGIN + "/debuginfo").body();
        for (String secret : List.of("oidc-s3cret", "azure-s3cret", "ldap-s3cret", "crowd-s3cret")) {
            assertFalse(secret + " in " + page, page.contains(secret));
        }
        // The debug JSON sits HTML-escaped inside a textarea. group matches across newlines, and
        // unescapeHtml4 restores the quotes before parsing.
        JSONObject info = new JSONObject(StringEscapeUtils.unescapeHtml4(group("<textarea[^>]*>(.*)</textarea>", page)));
        // Each named section must be a non-empty object, not just present.
        for (String section : List.of("connectorConfManager", "scimConfManager", "idpConfManager", "hostApp", "kerbConfManager", "userLookupService")) {
            assertFalse(section, info.getJSONObject(section).isEmpty());
        }
        assertEquals("Call the help desk", info.getJSONObject("kerbConfManager").getString("errorPageMessage"));
        // Exactly one connector id, because setUp saved only c1.
        assertEquals(List.of("c1"), info.getJSONObject("connectorConfManager").getJSONArray("directoryIds").toList());
        // Masking replaces a secret with ten asterisks, whatever the secret's length.
        assertEquals("**********", info.getJSONArray("connectorDirectories").getJSONObject(0).getJSONObject("properties").getString("applicationSecret"));

        // Both configured providers are reported.
        JSONArray providers = info.getJSONArray("idpConfigs");
        assertEquals(2, providers.length());
        for (int i = 0; i < 2; i++) {
            JSONObject provider = providers.getJSONObject(i);
            // Only corp-oidc has a client secret, shown masked. For corp-saml the key is absent,
            // and org.json's optString returns "" for it.
            assertEquals(provider.getString("id").equals("corp-oidc") ? "**********" : "", provider.optString("clientSecret"));
        }

        JSONObject hostApp = info.getJSONObject("hostApp");
        assertEquals(host.bean(ApplicationProperties.class).getDisplayName(), hostApp.getString("displayName"));
        // Index 1 follows DATA's directory order. The LDAP URL stays readable and only the
        // password attribute is masked.
        JSONObject ldap = hostApp.getJSONArray("directories").getJSONObject(1).getJSONObject("attributes");
        assertEquals("ldap://localhost", ldap.getString("ldap.url"));
        assertEquals("**********", ldap.getString("ldap.password"));
        // Index 2 is the Crowd directory, whose application password must be masked too.
        assertEquals("**********", hostApp.getJSONArray("directories").getJSONObject(2).getJSONObject("attributes").getString("application.password"));

        // Each entry of testResults is an object keyed by provider, found with testResult below.
        JSONArray tests = info.getJSONArray("testResults");
        JSONObject samlTest = testResult(tests, "saml-test-results-idp-corp-saml");
        assertEquals("_t1", samlTest.getJSONObject("record").getString("id"));
        // The stored request XML is re-serialised with double quotes, though setUp sent
        // single-quoted attributes.
        assertTrue(samlTest.getString("requestXML").contains("ID=\"_t1\""));
        JSONObject oidcTest = testResult(tests, "oidc-test-results-idp-corp-oidc");
        assertEquals("s1", oidcTest.getJSONObject("record").getString("id"));
        assertEquals("OIDC", oidcTest.getJSONObject("record").getJSONObject("properties").getString("ssoProtocol"));
        // Only the presence of this OIDC procedure snapshot is checked, not its content.
        assertTrue(oidcTest.has("oidcProcedureJsonBeforeRequest"));
    }

    @Test
    public void overviewShowsEachProviderAndUnknownIdIsNotFound() throws Exception {
        // The SAML overview is checked for the name, the username priority from the tuples, the
        // known domains joined by ", ", the certificate's subject, the directory name and the link
        // to test _t1.
        String saml = host.get(admin, PLUGIN + "/providers/corp-saml/overview").body();
        for (String shown : List.of("<h1>Corp SAML</h1>", "1. Custom username attribute: \"uid\"<br>2. Subject's Name ID<br>",
                "example.com, corp.example", "<td>CN=IdP stand-in</td>", "<li>Internal directory</li>", "href=\"evaluate-test?id=_t1\"")) {
            assertTrue(shown + " in " + saml, saml.contains(shown));
        }
        // The corp-oidc overview shows PREFERRED_USERNAME as the claim name preferred_username. It
        // reports no test, since setUp recorded one for corp-saml only.
        String oidcPage = host.get(admin, PLUGIN + "/providers/corp-oidc/overview").body();
        for (String shown : List.of("<h1>Corp OIDC</h1>", "1. preferred_username<br>", "oidc.example", "No test has been run.")) {
            assertTrue(shown + " in " + oidcPage, oidcPage.contains(shown));
        }
        // OIDC providers have no signing certificate section.
        assertFalse(oidcPage.contains("Signing certificates"));
        // An unknown provider id answers 404 rather than an empty page.
        assertEquals(404, host.get(admin, PLUGIN + "/providers/unknown/overview").statusCode());
    }

    @Test
    public void integrationPageSavesANewNameAndRefusesAnEmptyOne() throws Exception {
        // The config page prefills the form with the stored name and SSO location.
        String config = PLUGIN + "/providers/corp-saml/config";
        String page = host.get(admin, config).body();
        assertTrue(page, page.contains("name=\"name\" value=\"Corp SAML\"") && page.contains("name=\"location\" value=\"" + samlSso + "\""));

        // The name is padded with spaces; the overview must show it trimmed, as "Corp SSO".
        HttpResponse<String> saved = host.post(admin, PLUGIN + "/providers/corp-saml/idp-integration",
                "action", "editIdp", "name", " Corp SSO ", "location", samlSso, "userLookupAttribute", "MAIL");
        // Post-redirect-get: a successful save redirects back to the integration page.
        assertEquals(302, saved.statusCode());
        assertEquals(host.url(PLUGIN + "/providers/corp-saml/idp-integration"), location(saved));
        assertTrue(host.get(admin, PLUGIN + "/providers/corp-saml/overview").body().contains("<h1>Corp SSO</h1>"));
        // The chosen lookup attribute is stored and shown selected.
        assertTrue(host.get(admin, location(saved)).body().contains("value=\"MAIL\" selected"));

        // Another provider's page viewed in between does not show through.
        host.get(admin, PLUGIN + "/providers/corp-oidc/config");
        // A blank name counts as empty after trimming. The form is redisplayed with 200 and an
        // error, for corp-saml even though corp-oidc's page was viewed in between, and the stored
        // name stays as saved before.
        HttpResponse<String> refused = host.post(admin, PLUGIN + "/providers/corp-saml/idp-integration",
                "action", "editIdp", "name", " ", "location", samlSso);
        assertEquals(200, refused.statusCode());
        assertTrue(refused.body(), refused.body().contains("A name is required.") && refused.body().contains("/sp/corp-saml/login"));
        assertEquals("Corp SSO", host.bean(IdpConfManager.class).getIdentityProviderById("corp-saml").getName());
    }

    @Test
    public void integrationPageAddsAndDeletesAnAllowedIssuer() throws Exception {
        // The config page's scopes and issuer lines come from the discovery document that the idp
        // serves.
        String page = host.get(admin, PLUGIN + "/providers/corp-oidc/config").body();
        // The supported scopes and the issuer come from the stand-in's discovery.
        assertTrue(page, page.contains("Supported: openid, profile, email, groups") && page.contains("Issuer found by discovery: " + issuer)
                && page.contains("<li>" + issuer + " <button"));
        // The secret field holds a masked value. Posting it back unchanged must keep the stored
        // secret, as checked after the first post.
        String masked = group("name=\"clientSecret\" value=\"([^\"]*)\"", page);
        // Base form fields shared by both posts; ArrayUtils.addAll appends each post's extra
        // name/value pairs.
        String[] form = {"action", "editIdp", "name", "Corp OIDC", "clientId", "atlas", "clientSecret", masked,
                "discoveryUrl", issuer + "/.well-known/openid-configuration", "oidcScopes", "openid,email"};
        // The masked secret is recognised even when another provider's page was viewed last.
        host.get(admin, PLUGIN + "/providers/corp-saml/config");

        // add-issuer appends the padded value, which the test expects trimmed beside the existing
        // issuer.
        assertEquals(302, host.post(admin, PLUGIN + "/providers/corp-oidc/idp-integration", ArrayUtils.addAll(form, "issuerAllowListString", issuer,
                "add-issuer", "add", "add-issuer-value", " https://login.example/tenant ")).statusCode());
        // Compared as sets, so the order of the allow list does not matter here.
        assertEquals(Set.of(issuer, "https://login.example/tenant"), Set.of(oidcProvider().getIssuerAllowList()));
        assertEquals("oidc-s3cret", oidcProvider().getClientSecret());

        // delete-issuer removes the original issuer. add-issuer-value is also set, but without
        // add-issuer nothing is added, so only the tenant issuer remains.
        assertEquals(302, host.post(admin, PLUGIN + "/providers/corp-oidc/idp-integration", ArrayUtils.addAll(form, "issuerAllowListString",
                issuer + ", https://login.example/tenant", "delete-issuer", issuer, "add-issuer-value", issuer)).statusCode());
        // Compared as a list, which also proves that exactly one entry is left.
        assertEquals(List.of("https://login.example/tenant"), List.of(oidcProvider().getIssuerAllowList()));
        page = host.get(admin, PLUGIN + "/providers/corp-oidc/idp-integration").body();
        assertTrue(page, page.contains("<li>https://login.example/tenant <button") && !page.contains("<li>" + issuer));
    }

    @Test
    public void userFilteringShowsAndSavesTheConnectorsFilters() throws Exception {
        // Shows c1's filters as setUp stored them, plus defaults: user type ALL and "security
        // groups only" checked. isAzure marks the form as the Azure variant.
        String page = host.get(admin, PLUGIN + "/connectors/user-filtering?id=c1").body();
        for (String shown : List.of("name=\"groups\" value=\"INCLUDE_SUBSET\" checked", "name=\"includedGroupsKeep\" value=\"staff\"",
                "name=\"memberships\" value=\"EXCLUDE_SUBSET\" checked", "name=\"excludedMemberships\" value=\"newsletter\"",
                "name=\"usertype\" value=\"ALL\" checked", "name=\"objectTypeFilter\" value=\"USERS_ONLY\" checked",
                "name=\"isAzure\"", "name=\"securityGroupFilter\" checked")) {
            assertTrue(shown + " in " + page, page.contains(shown));
        }

        // Lists with stray spaces ("contractors, interns", "staff ,devs") are expected back
        // without them. securityGroupFilter is left out, which counts as unchecked.
        HttpResponse<String> saved = host.postMultipart(admin, PLUGIN + "/connectors/user-filtering", "connectorId", "c1", "isAzure", "true",
                "groups", "EXCLUDE_SUBSET", "excludedGroups", "contractors, interns", "memberships", "INCLUDE_SUBSET",
                "includedMembershipInclude", "staff ,devs", "usertype", "GUESTS_ONLY", "objectTypeFilter", "USERS_AND_GROUPS", "useNamePart", "on", "useSAMAccountName", "on");
        // A successful save redirects back to the same connector's page.
        assertEquals(302, saved.statusCode());
        assertEquals(host.url(PLUGIN + "/connectors/user-filtering?id=c1"), location(saved));
        page = host.get(admin, location(saved)).body();
        for (String shown : List.of("name=\"groups\" value=\"EXCLUDE_SUBSET\" checked", "name=\"excludedGroups\" value=\"contractors,interns\"",
                "name=\"memberships\" value=\"INCLUDE_SUBSET\" checked", "name=\"includedMembershipInclude\" value=\"staff,devs\"",
                "name=\"usertype\" value=\"GUESTS_ONLY\" checked", "name=\"objectTypeFilter\" value=\"USERS_AND_GROUPS\" checked",
                "name=\"useNamePart\" checked", "name=\"useSAMAccountName\" checked")) {
            assertTrue(shown + " in " + page, page.contains(shown));
        }
        // The Azure-only options: the SAM account name, and all groups once "security groups only" is left unchecked.
        assertFalse(page, page.contains("name=\"securityGroupFilter\" checked"));
        // The stored connector is read directly to confirm the Azure-only options, not just their
        // rendering.
        AzureDirectory stored = (AzureDirectory) host.bean(ConnectorConfManager.class).getDirectory("c1");
        assertTrue(stored.isUseSAMAccountName());
        assertEquals(SecurityGroupFilter.ALL_GROUPS, stored.getSecurityGroupFilter());
        // An unknown connector id answers 404.
        assertEquals(404, host.get(admin, PLUGIN + "/connectors/user-filtering?id=unknown").statusCode());
    }

    @Test
    public void anonymousVisitorLogsInOnTheProductsLoginPageAndComesBack() throws Exception {
        // Each product has its own login path.
        String loginPage = product.equals("jira") ? "/login.jsp" : "/login.action";
        for (String page : PAGES) {
            // A new client for each page, so each visit starts without a session.
            HttpClient browser = HostRule.browser();
            HttpResponse<String> sent = host.get(browser, page);
            assertEquals(302, sent.statusCode());
            // The destination is the page URL-encoded in UTF-8, e.g. "/plugins/...?id=c1" becomes
            // "%2Fplugins%2F...%3Fid%3Dc1".
            assertEquals(host.url(loginPage + "?os_destination=" + URLEncoder.encode(page, StandardCharsets.UTF_8)), location(sent));

            // Loads the product's login form from the redirect and submits the admin's credentials
            // on it. The answer must redirect to the original page, which then loads with 200.
            HttpResponse<String> loggedIn = host.submit(browser, host.get(browser, location(sent)), "os_username", "admin", "os_password", "admin");
            assertEquals(host.url(page), location(loggedIn));
            assertEquals(200, host.get(browser, location(loggedIn)).statusCode());
        }
    }

    @Test
    public void loggedInNonAdminIsRefused() throws Exception {
        // The second user belongs to no admin group, so every page and every post must answer 403.
        HttpClient alice = host.login("alice", "alice");
        for (String page : PAGES) {
            assertEquals(page, 403, host.get(alice, page).statusCode());
        }
        assertEquals(403, host.post(alice, PLUGIN + "/providers/corp-saml/idp-integration", "action", "editIdp", "name", "Hijacked",
                "location", samlSso).statusCode());
        assertEquals(403, host.postMultipart(alice, PLUGIN + "/connectors/user-filtering", "connectorId", "c1", "groups", "ALL",
                "usertype", "ALL", "objectTypeFilter", "USERS_AND_GROUPS").statusCode());
        // Neither refused post may have changed stored state.
        assertEquals("Corp SAML", host.bean(IdpConfManager.class).getIdentityProviderById("corp-saml").getName());
        assertEquals(ObjectTypeFilter.USERS_ONLY, host.bean(ConnectorConfManager.class).getDirectory("c1").getObjectTypeFilter());
    }

    /**
     * The cast holds because corp-oidc is defined with protocol OIDC.
     */
    private OidcIdpConfiguration oidcProvider() {
        return (OidcIdpConfiguration) host.bean(IdpConfManager.class).getIdentityProviderById("corp-oidc");
    }

    /**
     * Returns the first record under the first entry that has the key. If no entry has it, fails
     * with the whole array in the message.
     */
    private static JSONObject testResult(JSONArray tests, String key) {
        for (int i = 0; i < tests.length(); i++) {
            if (tests.getJSONObject(i).has(key)) {
                return tests.getJSONObject(i).getJSONArray(key).getJSONObject(0);
            }
        }
        throw new AssertionError(key + " missing in " + tests);
    }

    /**
     * DOTALL lets .* cross line breaks, and a greedy .* runs to the last match of what follows.
     * The assertion fails with regex and text before group(1) is read.
     */
    private static String group(String regex, String text) {
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        assertTrue(regex + " in " + text, matcher.find());
        return matcher.group(1);
    }
}
