package org.obredor.atlaskerb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import examplehost.ExampleHost;
import examplehost.TestAppStore;
import idpstandin.OidcStandIn;
import idpstandin.SamlStandIn;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obredor.atlaskerb.saml.IdpConfManager;

/**
 * Single sign-on routing of the product's requests through the filter as the example host serves
 * it in front of every path, for Jira and Confluence.
 */
public class SsoFilterTest {

    private static final String DATA = "{anonymousAccess: %s, directories: [{id: 1, name: 'Internal', type: 'INTERNAL'}],"
            + " groups: ['jira-users', 'confluence-users'], users: [{name: 'alice', password: 'alice', displayName: 'Alice',"
            + " email: 'alice@example.com', active: true, groups: ['jira-users', 'confluence-users']}],"
            + " oidcClients: [{clientId: 'atlas', clientSecret: 'secret'}]}";
    private static final String DASHBOARD_PAGE = "Page: <span id=\"path\">/secure/Dashboard.jspa</span>";

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final TestAppStore appStore = new TestAppStore();
    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private ExampleHost host;
    private Server idp;

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.stop();
        }
        if (idp != null) {
            idp.stop();
        }
    }

    @Test
    public void jiraWithoutOneHardProviderHandsOverToItsLoginAndPassesTheRestOn() throws Exception {
        // Two providers with the HARD policy: neither is an instant redirect.
        start("jira", false, samlProvider("a", "http://localhost:1/sso"), samlProvider("b", "http://localhost:1/sso"));

        assertRedirect("/login.jsp?os_destination=%2Fsecure%2FDashboard.jspa%3Fa%3D1", get("/secure/Dashboard.jspa?a=1"));
        assertPage("You are now logged out.", get("/login.jsp?logout=true"));
        assertPage("Page: <span id=\"path\">/rest/api/2/issue/X-1</span>", get("/rest/api/2/issue/X-1"));
        // A preemptively protected page is forwarded to the login page, which the filter then passes on.
        assertPage("name=\"os_destination\" value=\"/browse/X-1\"", get("/browse/X-1"));

        settings().createGlobalSettings().put("kerberosJsmEnabled", "true");
        String serviceDesk = "/servicedesk/customer/user/login";
        assertPage("url=login?nokerberos&amp;destination=portal%2F1", get(serviceDesk + "?destination=portal/1"));
        assertPage("Page: <span id=\"path\">" + serviceDesk + "</span>", get(serviceDesk + "?nokerberos&destination=portal%2F1"));

        host.getContext().getBean(IdpConfManager.class).setFederatedSsoEnabled(false);
        assertPage(DASHBOARD_PAGE, get("/secure/Dashboard.jspa"));
        host.getContext().getBean(IdpConfManager.class).setFederatedSsoEnabled(true);

        // The product's login form is posted through; the logged-in user then passes untouched.
        assertRedirect("/secure/Dashboard.jspa", post("/login.jsp", Map.of("os_username", "alice", "os_password", "alice", "os_destination", "/secure/Dashboard.jspa")));
        assertPage("<span id=\"user\">alice</span>", get("/secure/Dashboard.jspa?a=1"));
    }

    @Test
    public void confluenceWithoutAnonymousAccessSendsProtectedPagesToItsLogin() throws Exception {
        start("confluence", false);
        assertRedirect("/login.action?os_destination=%2Fpages%2Fviewpage.action%3FpageId%3D1", get("/pages/viewpage.action?pageId=1"));
        assertPage("You are now logged out.", get("/login.action?logout=true"));
        assertPage("name=\"os_destination\" value=\"/pages/x\"", get("/login.action?os_destination=/pages/x"));
    }

    @Test
    public void confluenceWithAnonymousAccessProtectsPagesOnlyWhenLoginIsRequired() throws Exception {
        start("confluence", true, samlProvider("corp", "http://localhost:1/sso"));
        String login = "/plugins/servlet/no.obredor.saml/sp/corp/login?target=";
        assertRedirect(login + "%2Fpages%2Fx", get("/login.action?os_destination=%2Fpages%2Fx"));
        assertRedirect(login + "%2F", get("/login.action"));
        assertPage("Page: <span id=\"path\">/pages/viewpage.action</span>", get("/pages/viewpage.action?pageId=1"));

        settings().createGlobalSettings().put("requireLogin", "true");
        assertRedirect(login + "%2Fpages%2Fviewpage.action%3FpageId%3D1", get("/pages/viewpage.action?pageId=1"));
    }

    @Test
    public void jiraSendsToItsHardSamlProviderAndTheLoginComesBackToThePage() throws Exception {
        idp = SamlStandIn.start(write("idp.json", String.format(DATA, false)));
        String idpUrl = "http://localhost:" + ((ServerConnector) idp.getConnectors()[0]).getLocalPort() + "/saml";
        String certificate = browser.send(HttpRequest.newBuilder(URI.create(idpUrl + "/certificate")).build(), HttpResponse.BodyHandlers.ofString()).body();
        start("jira", false, samlProvider("corp", idpUrl + "/sso").replace("</provider>", "<certificate>" + certificate + "</certificate></provider>"));
        assertRoundTrip("/plugins/servlet/no.obredor.saml/sp/corp/login?target=%2Fsecure%2FDashboard.jspa");
    }

    @Test
    public void jiraSendsToItsHardOidcProviderAndTheLoginComesBackToThePage() throws Exception {
        idp = OidcStandIn.start(write("idp.json", String.format(DATA, false)));
        String issuer = "http://localhost:" + ((ServerConnector) idp.getConnectors()[0]).getLocalPort() + "/oidc";
        start("jira", false, "<provider id='corp' name='Corp' protocol='OIDC' kind='GENERIC' redirectPolicy='HARD' oidcClientId='atlas'"
                + " oidcClientSecret='secret' oidcClientSecretExpiry='0' oidcScopes='openid,profile,email' usernameAttribute='PREFERRED_USERNAME'"
                + " oidcDiscoveryUrl='" + issuer + "/.well-known/openid-configuration' jitDirectory='1'/>");
        assertRoundTrip(issuer + "/authorize?");
    }

    /**
     * An anonymous visit of the dashboard goes to the provider; logging in there ends on the
     * licence error while the app store is unpaid, and back on the dashboard, logged in, once paid.
     */
    private void assertRoundTrip(String providerLogin) throws Exception {
        HttpResponse<String> refused = loginAtProvider(providerLogin);
        assertEquals(refused.body(), 401, refused.statusCode());
        assertTrue(refused.body(), refused.body().contains("icense"));
        assertPage("<span id=\"user\">anonymous</span>", get("/secure/ViewProfile.jspa"));

        appStore.setPaid(true);
        assertRedirect("/secure/Dashboard.jspa", loginAtProvider(providerLogin));
        assertPage("<span id=\"user\">alice</span>", get("/secure/Dashboard.jspa"));
    }

    /** From the dashboard through the provider's login form, as alice; gives the host's answer to the provider's return. */
    private HttpResponse<String> loginAtProvider(String providerLogin) throws Exception {
        HttpResponse<String> response = get("/secure/Dashboard.jspa");
        assertTrue(location(response), location(response).startsWith(url(providerLogin)));
        while (response.statusCode() == 302) {
            response = get(location(response));
        }
        Map<String, String> login = new LinkedHashMap<>(Map.of("username", "alice", "password", "alice", "login", "true"));
        response = submitForm(response, login);
        // SAML answers with a form posted on to the host, OIDC with a redirect to its callback.
        return response.statusCode() == 302 ? get(location(response)) : submitForm(response, Map.of());
    }

    private HttpResponse<String> submitForm(HttpResponse<String> page, Map<String, String> fields) throws Exception {
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page.body());
        assertTrue(page.body(), action.find());
        Map<String, String> form = new LinkedHashMap<>();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page.body());
        while (hidden.find()) {
            form.put(hidden.group(1), StringEscapeUtils.unescapeHtml4(hidden.group(2)));
        }
        form.putAll(fields);
        return post(StringEscapeUtils.unescapeHtml4(action.group(1)), form);
    }

    private void start(String product, boolean anonymousAccess, String... providers) throws Exception {
        File home = tmp.newFolder(product);
        for (String provider : providers) {
            write(home.getName() + "/saml/providers/" + provider.replaceAll("(?s).*? id='([^']+)'.*", "$1") + "/provider.xml", provider);
        }
        host = ExampleHost.start(product, home, 0, write("host.json", String.format(DATA, anonymousAccess)), appStore::register);
    }

    private static String samlProvider(String id, String ssoUrl) {
        return "<provider id='" + id + "' name='" + id + "' protocol='SAML' kind='GENERIC' redirectPolicy='HARD' idpURL='" + ssoUrl
                + "' jitDirectory='1'></provider>";
    }

    private PluginSettingsFactory settings() {
        return host.getContext().getBean(PluginSettingsFactory.class);
    }

    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), text);
        return file;
    }

    private String url(String path) {
        return path.startsWith("http") ? path : "http://localhost:" + host.getPort() + path;
    }

    private void assertRedirect(String path, HttpResponse<String> response) {
        assertEquals(response.body(), 302, response.statusCode());
        assertEquals(url(path), location(response));
    }

    private static void assertPage(String expected, HttpResponse<String> response) {
        assertEquals(response.body(), 200, response.statusCode());
        assertTrue(response.body(), response.body().contains(expected));
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    private HttpResponse<String> get(String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url(path))).build(), HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return browser.send(HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
