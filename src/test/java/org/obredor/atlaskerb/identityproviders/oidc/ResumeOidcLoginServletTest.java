package org.obredor.atlaskerb.identityproviders.oidc;

import static examplehost.HostRule.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import examplehost.HostRule;
import examplehost.TestAppStore;
import examplehost.UserStore;
import idpstandin.IdpStandInRule;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.IdpConfManager;

/**
 * OpenID Connect login tests and logins on the example host (Jira and Confluence) against the
 * stand-in provider, driven over HTTP as a browser would, following the provider's login form.
 */
@RunWith(Parameterized.class)
public class ResumeOidcLoginServletTest {

    /**
     * Prefix shared by the admin pages, the test runs and the callback; run and test are query
     * keys that take no value.
     */
    private static final String PLUGIN = "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin";
    private static final String LOGIN_TEST = PLUGIN + "/providers/oidc/test?run&test";

    /**
     * The users array is left open on purpose: the provider appends carol before closing it, while
     * the host closes it at once, so carol exists only at the provider.
     */
    private static final String USERS = "{groups: ['jira-administrators', 'confluence-administrators', 'jira-users', 'confluence-users'], users: ["
            + user("admin", "Ada Admin", "'jira-administrators', 'confluence-administrators', 'jira-users', 'confluence-users'") + ", "
            + user("alice", "Alice Smith", "'jira-users', 'confluence-users'");

    /** The provider knows Carol too: her first login creates her. */
    @ClassRule
    public static final IdpStandInRule idp = new IdpStandInRule(USERS + ", " + user("carol", "Carol Jones", "'staff'")
            + "], oidcClients: [{clientId: 'atlas', clientSecret: 'secret'}]}");

    @Rule
    public final HostRule host;
    /**
     * Registered as the host's customizer, so setPaid here changes the licence the host sees;
     * until then the host refuses logins as unpaid.
     */
    private final TestAppStore appStore = new TestAppStore();
    private final String product;
    /**
     * Base of the discovery URL below and of the token_endpoint value the test page is expected to
     * show.
     */
    private final String issuer = idp.url("/oidc");
    private HttpClient admin;

    @Parameterized.Parameters(name = "{0}")
    public static List<String> products() {
        return List.of("jira", "confluence");
    }

    public ResumeOidcLoginServletTest(String product) {
        this.product = product;
        // Attributes both providers share: discovery under the issuer, the username from
        // preferred_username, display name and email from the name and email claims, creation of
        // unknown users into directory 1 with the two default groups, and groups from the groups
        // claim.
        String common = " protocol='OIDC' kind='GENERIC' oidcClientId='atlas' oidcClientSecretExpiry='0'"
                + " oidcDiscoveryUrl='" + issuer + "/.well-known/openid-configuration' usernameAttribute='PREFERRED_USERNAME'"
                + " customNameAttribute='name' customEmailAttribute='email' jitDirectory='1' userNotFoundPolicy='CREATE'"
                + " defaultGroups='jira-users,confluence-users' idpGroupsAttribute='groups'";
        // Closing USERS with "]}" gives the host admin and alice, but not carol.
        host = new HostRule(product, USERS + "]}").withCustomizer(appStore::register)
                // Written without oidcScopes: they come from discovery when the provider is read. Anonymous
                // visitors of the product's login page go straight to it.
                .withProvider("oidc", "<provider name='Stand-in' oidcClientSecret='secret' redirectPolicy='HARD'" + common + "/>")
                .withProvider("wrongsecret", "<provider name='Wrong secret' oidcClientSecret='wrong' oidcScopes='openid'" + common + "/>");
    }

    @Before
    public void logInAsAdmin() throws Exception {
        // Tests that need a browser not logged in to the host make one with HostRule.browser().
        admin = host.login("admin", "admin");
    }

    @Test
    public void loginTestIsRecordedAndItsPagePreviewsAndSavesSettings() throws Exception {
        // The first link on the config page whose href holds "?run"; the href is HTML-escaped
        // (&amp;), so it is unescaped before being requested.
        Matcher run = Pattern.compile("href=\"([^\"]*\\?run[^\"]*)\"").matcher(host.get(admin, PLUGIN + "/providers/oidc/config").body());
        assertTrue(run.find());
        // Running the test as alice ends on the callback; its state is the id under which the
        // evaluate-test page finds the record.
        HttpResponse<String> callback = host.get(admin, authorize(StringEscapeUtils.unescapeHtml4(run.group(1)), "alice", admin));
        String state = state(callback);
        String evaluateTest = host.url(PLUGIN + "/providers/oidc/evaluate-test?id=" + state);
        assertEquals(302, callback.statusCode());
        assertEquals(evaluateTest, location(callback));

        // The page prints the claims and the discovery document as JSON, then the username it
        // searched and the user it matched.
        String page = host.get(admin, evaluateTest).body();
        assertTrue(page, page.contains("\"email\": \"alice@example.com\""));
        assertTrue(page, page.contains("\"token_endpoint\": \"" + issuer + "/token\""));
        assertTrue(page, page.contains("Username searched: alice;"));
        assertTrue(page, page.contains("Matching user: alice, Alice Smith"));

        String[] settings = {"id", state, "userLookupAttribute", "USERNAME", "customUsernameAttributeName", "email",
                "customNameAttributeSelector", "name", "customEmailAttributeSelector", "email"};
        // Without saveSettings the post only previews, so the stored priority must still start
        // with PREFERRED_USERNAME afterwards.
        String preview = host.post(admin, evaluateTest, ArrayUtils.addAll(settings, "usernameAttribute", "CUSTOM_SAML_ATTRIBUTE_NAME")).body();
        assertTrue(preview, preview.contains("Username searched: alice@example.com;"));
        assertTrue(preview, preview.contains("only previewed"));
        assertEquals(UsernameAttribute.PREFERRED_USERNAME, idpConfManager().getIdentityProviderById("oidc").getUsernameAttributePriority().get(0).getLeft());

        // With saveSettings the post stores SUB as the first username attribute and redirects to
        // the same page, which then reports the lookup by sub.
        HttpResponse<String> save = host.post(admin, evaluateTest, ArrayUtils.addAll(settings, "usernameAttribute", "SUB", "saveSettings", "save"));
        assertEquals(302, save.statusCode());
        assertEquals(evaluateTest, location(save));
        assertEquals(UsernameAttribute.SUB, idpConfManager().getIdentityProviderById("oidc").getUsernameAttributePriority().get(0).getLeft());
        assertTrue(host.get(admin, evaluateTest).body().contains("Username attribute sub: alice"));
    }

    /** The overview's test URL for users: the test is recorded, the user goes back to the start page. */
    @Test
    public void userTestThroughTheEndpointIsRecorded() throws Exception {
        // The user test sits under a servlet prefix other than PLUGIN; both sides go through
        // host.url before being compared.
        String userTest = "/plugins/servlet/no.obredor.saml/sp/oidc/usertest";
        Matcher shown = Pattern.compile("href=\"([^\"]*/usertest)\"").matcher(host.get(admin, PLUGIN + "/providers/oidc/overview").body());
        assertTrue(shown.find());
        assertEquals(host.url(userTest), host.url(shown.group(1)));
        // A fresh browser, so alice runs the test without a host session.
        HttpClient alice = HostRule.browser();
        HttpResponse<String> callback = host.get(alice, authorize(userTest, "alice", alice));
        // After a user test the callback sends the browser to the host's root, not to the record.
        assertEquals(host.url("/"), host.url(location(callback)));
        // The admin can open the record by the callback's state even though alice ran the test.
        String page = host.get(admin, PLUGIN + "/providers/oidc/evaluate-test?id=" + state(callback)).body();
        assertTrue(page, page.contains("Matching user: alice, Alice Smith"));
        // For this OIDC provider the metadata.xml path under the same prefix answers 404.
        assertEquals(404, host.get(alice, "/plugins/servlet/no.obredor.saml/sp/oidc/metadata.xml").statusCode());
    }

    @Test
    public void loginNeedsAPaidLicenceThenSignsInOrCreatesTheUser() throws Exception {
        // The product page is passed as os_destination, so a successful callback redirects there.
        String page = product.equals("jira") ? "/browse/TEST-1" : "/display/DOC";
        String login = (product.equals("jira") ? "/login.jsp" : "/login.action") + "?os_destination=" + page;
        HttpClient unpaid = HostRule.browser();
        // Still unpaid here: the callback answers 401 with the licence text instead of signing
        // alice in.
        HttpResponse<String> refused = host.get(unpaid, authorize(login, "alice", unpaid));
        assertEquals(401, refused.statusCode());
        assertTrue(refused.body(), refused.body().contains("license is not valid"));

        appStore.setPaid(true);
        // alice exists on the host; carol does not, so her login goes through userNotFoundPolicy
        // CREATE.
        for (String user : new String[]{"alice", "carol"}) {
            HttpClient browser = HostRule.browser();
            HttpResponse<String> loggedIn = host.get(browser, authorize(login, user, browser));
            assertEquals(loggedIn.body(), 302, loggedIn.statusCode());
            assertEquals(host.url(page), host.url(location(loggedIn)));
            // Following the redirect shows the page with the signed-in username in span#user.
            String target = host.get(browser, location(loggedIn)).body();
            assertTrue(target, target.contains("<span id=\"user\">" + user + "</span>"));
        }
        UserStore users = host.bean(UserStore.class);
        // carol's host groups come from defaultGroups and her display name from the name claim
        // through customNameAttribute.
        assertTrue(users.isUserMemberOfGroup("carol", "jira-users") && users.isUserMemberOfGroup("carol", "confluence-users"));
        assertEquals("Carol Jones", users.getUser("carol").getDisplayName());
    }

    @Test
    public void failuresEndOnErrorPagesOrAsFailedTestRecords() throws Exception {
        // A null user cancels the provider's form; the callback then carries access_denied and
        // ends on a 400 page.
        HttpResponse<String> cancelled = host.get(admin, authorize(LOGIN_TEST, null, admin));
        assertEquals(400, cancelled.statusCode());
        assertTrue(cancelled.body(), cancelled.body().contains("access_denied; The user cancelled the login"));

        // A state the plug-in never issued cannot be resumed.
        HttpResponse<String> unknown = host.get(admin, PLUGIN + "/callback?code=abc&state=unknown");
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body(), unknown.body().contains("Unable to resume login"));

        // The same callback URL twice: the first use resumes the login (302), the replay gets 400.
        String callback = authorize(LOGIN_TEST, "alice", admin);
        assertEquals(302, host.get(admin, callback).statusCode());
        HttpResponse<String> replayed = host.get(admin, callback);
        assertEquals(400, replayed.statusCode());
        assertTrue(replayed.body(), replayed.body().contains("Unable to resume login"));

        // The wrong client secret makes the token exchange fail, yet the callback still redirects
        // to the record, which holds the failure.
        HttpResponse<String> wrongSecret = host.get(admin, authorize(PLUGIN + "/providers/wrongsecret/test?run&test", "alice", admin));
        String state = state(wrongSecret);
        assertEquals(host.url(PLUGIN + "/providers/wrongsecret/evaluate-test?id=" + state), location(wrongSecret));
        Properties record = new Properties();
        // The record is a properties file under saml/providers/<id>/tests/<state> in the host's
        // home.
        record.load(Files.newBufferedReader(new File(host.home(), "saml/providers/wrongsecret/tests/" + state + "/test.properties").toPath()));
        assertEquals("FAILED_OIDC_RESUME_LOGIN", record.getProperty("code"));
        assertTrue(record.getProperty("errorMessage"), record.getProperty("errorMessage").contains("invalid_client"));
        String page = host.get(admin, location(wrongSecret)).body();
        assertTrue(page, page.contains("The test failed") && page.contains("Invalid client secret"));
    }

    @Test
    public void providerWithoutScopesGetsThemFromDiscoveryAndIsSavedWithThem() throws Exception {
        // "oidc" was written without oidcScopes, so this set is what reading the provider gave it;
        // comparing as sets ignores order, and trimming ignores spaces after the commas in the
        // file.
        Set<String> discovered = Set.of("openid", "profile", "email", "groups");
        assertEquals(discovered, ((OidcIdpConfiguration) idpConfManager().getIdentityProviderById("oidc")).getScope());
        Matcher saved = Pattern.compile("oidcScopes=\"([^\"]*)\"").matcher(Files.readString(new File(host.home(), "saml/providers/oidc/provider.xml").toPath()));
        assertTrue(saved.find());
        assertEquals(discovered, Arrays.stream(saved.group(1).split(",")).map(String::trim).collect(Collectors.toSet()));
        // A provider written with oidcScopes keeps exactly those.
        assertEquals(Set.of("openid"), ((OidcIdpConfiguration) idpConfManager().getIdentityProviderById("wrongsecret")).getScope());
    }

    /**
     * Opens the URL that starts a login (or login test) in the browser, then fills in the
     * provider's login form as the user (cancels it when user is null). Gives the URL the provider
     * sends the browser back to.
     */
    private String authorize(String startUrl, String user, HttpClient browser) throws Exception {
        // The start URL must answer 302 to the provider's authorize page; the redirect is followed
        // by hand.
        HttpResponse<String> run = host.get(browser, startUrl);
        assertEquals(302, run.statusCode());
        // host.submit fills in the form from that page; each user's password equals the username,
        // as user() writes it.
        HttpResponse<String> answer = host.submit(browser, host.get(browser, location(run)),
                user == null ? new String[]{"cancel", "true"} : new String[]{"username", user, "password", user, "login", "true"});
        assertEquals(302, answer.statusCode());
        return location(answer);
    }

    private IdpConfManager idpConfManager() {
        return host.bean(IdpConfManager.class);
    }

    private static String state(HttpResponse<String> callback) {
        // The state parameter of the callback request's URI, up to the next "&".
        Matcher state = Pattern.compile("[?&]state=([^&]+)").matcher(callback.request().uri().toString());
        assertTrue(state.find());
        return state.group(1);
    }

    private static String user(String name, String displayName, String groups) {
        return "{name: '" + name + "', password: '" + name + "', displayName: '" + displayName + "', email: '" + name + "@example.com', groups: [" + groups + "]}";
    }
}
