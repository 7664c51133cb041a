package org.obredor.atlaskerb.identityproviders.oidc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import examplehost.HostRule;
import examplehost.TestAppStore;
import examplehost.UserStore;
import idpstandin.OidcStandIn;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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

    private static final String PLUGIN = "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin";
    private static final String LOGIN_TEST = PLUGIN + "/providers/oidc/test?run&test";

    private static final String USERS = "{groups: ['jira-administrators', 'confluence-administrators', 'jira-users', 'confluence-users'], users: ["
            + user("admin", "Ada Admin", "'jira-administrators', 'confluence-administrators', 'jira-users', 'confluence-users'") + ", "
            + user("alice", "Alice Smith", "'jira-users', 'confluence-users'");

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static Server idp;
    private static String issuer;

    @Rule
    public final HostRule host;
    private final TestAppStore appStore = new TestAppStore();
    private final String product;
    private final HttpClient admin = browser();

    @Parameterized.Parameters(name = "{0}")
    public static List<String> products() {
        return List.of("jira", "confluence");
    }

    public ResumeOidcLoginServletTest(String product) {
        this.product = product;
        String common = " protocol='OIDC' kind='GENERIC' oidcClientId='atlas' oidcClientSecretExpiry='0'"
                + " oidcDiscoveryUrl='" + issuer + "/.well-known/openid-configuration' usernameAttribute='PREFERRED_USERNAME'"
                + " customNameAttribute='name' customEmailAttribute='email' jitDirectory='1' userNotFoundPolicy='CREATE'"
                + " defaultGroups='jira-users,confluence-users' idpGroupsAttribute='groups'";
        host = new HostRule(product, USERS + "]}").withCustomizer(appStore::register)
                // Written without oidcScopes: they come from discovery when the provider is read. Anonymous
                // visitors of the product's login page go straight to it.
                .withProvider("oidc", "<provider name='Stand-in' oidcClientSecret='secret' redirectPolicy='HARD'" + common + "/>")
                .withProvider("wrongsecret", "<provider name='Wrong secret' oidcClientSecret='wrong' oidcScopes='openid'" + common + "/>");
    }

    /** The provider knows Carol too: her first login creates her. */
    @BeforeClass
    public static void startProvider() throws Exception {
        File data = tmp.newFile("idp.json");
        Files.writeString(data.toPath(), new JSONObject(USERS + ", " + user("carol", "Carol Jones", "'staff'")
                + "], oidcClients: [{clientId: 'atlas', clientSecret: 'secret'}]}").toString());
        idp = OidcStandIn.start(data);
        issuer = "http://localhost:" + ((ServerConnector) idp.getConnectors()[0]).getLocalPort() + "/oidc";
    }

    @AfterClass
    public static void stopProvider() throws Exception {
        idp.stop();
    }

    @Before
    public void logInAsAdmin() throws Exception {
        post(admin, product.equals("jira") ? "/login.jsp" : "/dologin.action", Map.of("os_username", "admin", "os_password", "admin"));
    }

    @Test
    public void loginTestIsRecordedAndItsPagePreviewsAndSavesSettings() throws Exception {
        Matcher run = Pattern.compile("href=\"([^\"]*\\?run[^\"]*)\"").matcher(get(admin, PLUGIN + "/providers/oidc/config").body());
        assertTrue(run.find());
        HttpResponse<String> callback = get(admin, authorize(StringEscapeUtils.unescapeHtml4(run.group(1)), "alice", admin));
        String state = state(callback);
        String evaluateTest = url(PLUGIN + "/providers/oidc/evaluate-test?id=" + state);
        assertEquals(302, callback.statusCode());
        assertEquals(evaluateTest, location(callback));

        String page = get(admin, evaluateTest).body();
        assertTrue(page, page.contains("\"email\": \"alice@example.com\""));
        assertTrue(page, page.contains("\"token_endpoint\": \"" + issuer + "/token\""));
        assertTrue(page, page.contains("Username searched: alice;"));
        assertTrue(page, page.contains("Matching user: alice, Alice Smith"));

        Map<String, String> settings = new LinkedHashMap<>(Map.of("id", state, "userLookupAttribute", "USERNAME",
                "usernameAttribute", "CUSTOM_SAML_ATTRIBUTE_NAME", "customUsernameAttributeName", "email",
                "customNameAttributeSelector", "name", "customEmailAttributeSelector", "email"));
        String preview = post(admin, evaluateTest, settings).body();
        assertTrue(preview, preview.contains("Username searched: alice@example.com;"));
        assertTrue(preview, preview.contains("only previewed"));
        assertEquals(UsernameAttribute.PREFERRED_USERNAME, idpConfManager().getIdentityProviderById("oidc").getUsernameAttributePriority().get(0).getLeft());

        settings.put("usernameAttribute", "SUB");
        settings.put("saveSettings", "save");
        HttpResponse<String> save = post(admin, evaluateTest, settings);
        assertEquals(302, save.statusCode());
        assertEquals(evaluateTest, location(save));
        assertEquals(UsernameAttribute.SUB, idpConfManager().getIdentityProviderById("oidc").getUsernameAttributePriority().get(0).getLeft());
        assertTrue(get(admin, evaluateTest).body().contains("Username attribute sub: alice"));
    }

    @Test
    public void loginNeedsAPaidLicenceThenSignsInOrCreatesTheUser() throws Exception {
        String page = product.equals("jira") ? "/browse/TEST-1" : "/display/DOC";
        String login = (product.equals("jira") ? "/login.jsp" : "/login.action") + "?os_destination=" + page;
        HttpClient unpaid = browser();
        HttpResponse<String> refused = get(unpaid, authorize(login, "alice", unpaid));
        assertEquals(401, refused.statusCode());
        assertTrue(refused.body(), refused.body().contains("license is not valid"));

        appStore.setPaid(true);
        for (String user : new String[]{"alice", "carol"}) {
            HttpClient browser = browser();
            HttpResponse<String> loggedIn = get(browser, authorize(login, user, browser));
            assertEquals(loggedIn.body(), 302, loggedIn.statusCode());
            assertEquals(url(page), url(location(loggedIn)));
            String target = get(browser, location(loggedIn)).body();
            assertTrue(target, target.contains("<span id=\"user\">" + user + "</span>"));
        }
        UserStore users = host.bean(UserStore.class);
        assertTrue(users.isUserMemberOfGroup("carol", "jira-users") && users.isUserMemberOfGroup("carol", "confluence-users"));
        assertEquals("Carol Jones", users.getUser("carol").getDisplayName());
    }

    @Test
    public void failuresEndOnErrorPagesOrAsFailedTestRecords() throws Exception {
        HttpResponse<String> cancelled = get(admin, authorize(LOGIN_TEST, null, admin));
        assertEquals(400, cancelled.statusCode());
        assertTrue(cancelled.body(), cancelled.body().contains("access_denied; The user cancelled the login"));

        HttpResponse<String> unknown = get(admin, url(PLUGIN + "/callback?code=abc&state=unknown"));
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body(), unknown.body().contains("Unable to resume login"));

        String callback = authorize(LOGIN_TEST, "alice", admin);
        assertEquals(302, get(admin, callback).statusCode());
        HttpResponse<String> replayed = get(admin, callback);
        assertEquals(400, replayed.statusCode());
        assertTrue(replayed.body(), replayed.body().contains("Unable to resume login"));

        HttpResponse<String> wrongSecret = get(admin, authorize(PLUGIN + "/providers/wrongsecret/test?run&test", "alice", admin));
        String state = state(wrongSecret);
        assertEquals(url(PLUGIN + "/providers/wrongsecret/evaluate-test?id=" + state), location(wrongSecret));
        Properties record = new Properties();
        record.load(Files.newBufferedReader(new File(host.home(), "saml/providers/wrongsecret/tests/" + state + "/test.properties").toPath()));
        assertEquals("FAILED_OIDC_RESUME_LOGIN", record.getProperty("code"));
        assertTrue(record.getProperty("errorMessage"), record.getProperty("errorMessage").contains("invalid_client"));
        String page = get(admin, location(wrongSecret)).body();
        assertTrue(page, page.contains("The test failed") && page.contains("Invalid client secret"));
    }

    @Test
    public void integrationPageShowsTheDiscoveredScopesAndIssuer() throws Exception {
        String page = get(admin, url(PLUGIN + "/providers/oidc/config")).body();
        assertTrue(page, page.contains("Supported: openid, profile, email, groups"));
        assertTrue(page, page.contains("Issuer found by discovery: " + issuer));
    }

    @Test
    public void providerWithoutScopesGetsThemFromDiscoveryAndIsSavedWithThem() throws Exception {
        Set<String> discovered = Set.of("openid", "profile", "email", "groups");
        assertEquals(discovered, ((OidcIdpConfiguration) idpConfManager().getIdentityProviderById("oidc")).getScope());
        Matcher saved = Pattern.compile("oidcScopes=\"([^\"]*)\"").matcher(Files.readString(new File(host.home(), "saml/providers/oidc/provider.xml").toPath()));
        assertTrue(saved.find());
        assertEquals(discovered, Arrays.stream(saved.group(1).split(",")).map(String::trim).collect(Collectors.toSet()));
        assertEquals(Set.of("openid"), ((OidcIdpConfiguration) idpConfManager().getIdentityProviderById("wrongsecret")).getScope());
    }

    /**
     * Opens the URL that starts a login (or login test) in the browser, then fills in the
     * provider's login form as the user (cancels it when user is null). Gives the URL the provider
     * sends the browser back to.
     */
    private String authorize(String startUrl, String user, HttpClient browser) throws Exception {
        HttpResponse<String> run = get(browser, startUrl);
        assertEquals(302, run.statusCode());
        String form = get(browser, location(run)).body();
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(form);
        assertTrue(form, action.find());
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(form);
        while (hidden.find()) {
            fields.put(hidden.group(1), StringEscapeUtils.unescapeHtml4(hidden.group(2)));
        }
        if (user == null) {
            fields.put("cancel", "true");
        } else {
            fields.putAll(Map.of("username", user, "password", user, "login", "true"));
        }
        HttpResponse<String> answer = post(browser, StringEscapeUtils.unescapeHtml4(action.group(1)), fields);
        assertEquals(302, answer.statusCode());
        return location(answer);
    }

    private IdpConfManager idpConfManager() {
        return host.bean(IdpConfManager.class);
    }

    private String url(String path) {
        return path.startsWith("http") ? path : "http://localhost:" + host.host().getPort() + path;
    }

    private static String state(HttpResponse<String> callback) {
        Matcher state = Pattern.compile("[?&]state=([^&]+)").matcher(callback.request().uri().toString());
        assertTrue(state.find());
        return state.group(1);
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElseThrow();
    }

    private static HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private HttpResponse<String> get(HttpClient client, String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url(url))).build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(HttpClient client, String url, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return client.send(HttpRequest.newBuilder(URI.create(url(url))).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String user(String name, String displayName, String groups) {
        return "{name: '" + name + "', password: '" + name + "', displayName: '" + displayName + "', email: '" + name + "@example.com', groups: [" + groups + "]}";
    }
}
