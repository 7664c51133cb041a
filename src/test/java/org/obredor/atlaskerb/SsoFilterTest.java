/*
 * Checks how the single sign-on filter routes each request, against a real host that each test
 * starts itself through start with a product, an anonymous-access flag and provider XML. Each test
 * stops its host in stop. Every host gets this test's TestAppStore as a customizer, so provider
 * logins fail on the licence until a test calls setPaid(true). One browser client per test carries
 * the session from request to request, so a login in one step shows up in the next. The idp class
 * rule serves the SAML and OIDC providers that the round-trip tests log in at.
 */
package org.obredor.atlaskerb;

import static examplehost.HostRule.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import examplehost.HostRule;
import examplehost.TestAppStore;
import idpstandin.IdpStandInRule;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Single sign-on routing of the product's requests through the filter as the example host serves
 * it in front of every path, for Jira and Confluence.
 */
public class SsoFilterTest {

    /**
     * String.format fills %s with the anonymous-access flag, e.g. "anonymousAccess: false". The
     * only user lives in directory 1, the jitDirectory of every provider here.
     */
    private static final String DATA = "{anonymousAccess: %s, directories: [{id: 1, name: 'Internal', type: 'INTERNAL'}],"
            + " groups: ['jira-users', 'confluence-users'], users: [{name: 'alice', password: 'alice', displayName: 'Alice',"
            + " email: 'alice@example.com', active: true, groups: ['jira-users', 'confluence-users']}],"
            + " oidcClients: [{clientId: 'atlas', clientSecret: 'secret'}]}";
    /**
     * What the host's echo page shows for the dashboard path.
     */
    private static final String DASHBOARD_PAGE = "Page: <span id=\"path\">/secure/Dashboard.jspa</span>";

    /**
     * The format needs a value for %s, so the idp gets DATA with false.
     */
    @ClassRule
    public static final IdpStandInRule idp = new IdpStandInRule(String.format(DATA, false));

    /**
     * JUnit builds a new instance per test, so each test starts unpaid.
     */
    private final TestAppStore appStore = new TestAppStore();
    /**
     * Shared by one test's requests, so a login made in one step carries into the next.
     */
    private final HttpClient browser = HostRule.browser();
    private HostRule host;

    /**
     * The host is not a JUnit rule here, so it is stopped by hand. It is null if start was never
     * reached.
     */
    @After
    public void stop() {
        // Guards a test that failed before start, or whose HostRule constructor threw.
        if (host != null) {
            host.after();
        }
    }

    @Test
    public void jiraWithoutOneHardProviderHandsOverToItsLoginAndPassesTheRestOn() throws Throwable {
        // Two providers with the HARD policy: neither is an instant redirect.
        start("jira", false, samlProvider("a", "http://localhost:1/sso"), samlProvider("b", "http://localhost:1/sso"));

        // The query is part of the encoded destination, e.g. "/secure/Dashboard.jspa?a=1" becomes
        // "%2Fsecure%2FDashboard.jspa%3Fa%3D1".
        assertRedirect("/login.jsp?os_destination=%2Fsecure%2FDashboard.jspa%3Fa%3D1", get("/secure/Dashboard.jspa?a=1"));
        assertPage("You are now logged out.", get("/login.jsp?logout=true"));
        // REST calls pass through to the echo page instead of being redirected.
        assertPage("Page: <span id=\"path\">/rest/api/2/issue/X-1</span>", get("/rest/api/2/issue/X-1"));
        // A preemptively protected page is forwarded to the login page, which the filter then passes on.
        assertPage("name=\"os_destination\" value=\"/browse/X-1\"", get("/browse/X-1"));
        // With user details in comments off, an anonymous comment sent to the login goes on as any REST call.
        MockFilterChain chain = new MockFilterChain();
        // Calls the host app's dispatchToLogin directly with mock objects. A non-null request on
        // the chain shows that the filter chain was continued.
        host.bean(HostAppFactory.class).getInstance().dispatchToLogin(new MockHttpServletRequest("POST", "/rest/api/2/issue/X-1/comment"),
                new MockHttpServletResponse(), chain);
        // A chain that was never invoked would still hold a null request.
        assertNotNull(chain.getRequest());

        // With this setting on, the service desk login answers with a page pointing at
        // login?nokerberos; a request that already carries nokerberos passes through.
        settings().createGlobalSettings().put("kerberosJsmEnabled", "true");
        String serviceDesk = "/servicedesk/customer/user/login";
        assertPage("url=login?nokerberos&amp;destination=portal%2F1", get(serviceDesk + "?destination=portal/1"));
        assertPage("Page: <span id=\"path\">" + serviceDesk + "</span>", get(serviceDesk + "?nokerberos&destination=portal%2F1"));

        // With federated SSO off, the dashboard is served anonymously; it is switched back on for
        // the remaining steps.
        host.bean(IdpConfManager.class).setFederatedSsoEnabled(false);
        assertPage(DASHBOARD_PAGE, get("/secure/Dashboard.jspa"));
        host.bean(IdpConfManager.class).setFederatedSsoEnabled(true);

        // The product's login form is posted through; the logged-in user then passes untouched.
        assertRedirect("/secure/Dashboard.jspa", host.post(browser, "/login.jsp", "os_username", "alice", "os_password", "alice", "os_destination", "/secure/Dashboard.jspa"));
        // The session set by the posted login is seen on the next request.
        assertPage("<span id=\"user\">alice</span>", get("/secure/Dashboard.jspa?a=1"));
    }

    @Test
    public void confluenceWithoutAnonymousAccessSendsProtectedPagesToItsLogin() throws Throwable {
        // No providers and no anonymous access, so protected pages go to the product's own login.
        start("confluence", false);
        assertRedirect("/login.action?os_destination=%2Fpages%2Fviewpage.action%3FpageId%3D1", get("/pages/viewpage.action?pageId=1"));
        assertPage("You are now logged out.", get("/login.action?logout=true"));
        assertPage("name=\"os_destination\" value=\"/pages/x\"", get("/login.action?os_destination=/pages/x"));
    }

    @Test
    public void confluenceWithAnonymousAccessProtectsPagesOnlyWhenLoginIsRequired() throws Throwable {
        // With anonymous access on, login-page requests go to the provider's SP login, with the
        // destination as target or "/" when there is none. Pages pass until requireLogin is set.
        start("confluence", true, samlProvider("corp", "http://localhost:1/sso"));
        String login = "/plugins/servlet/no.obredor.saml/sp/corp/login?target=";
        assertRedirect(login + "%2Fpages%2Fx", get("/login.action?os_destination=%2Fpages%2Fx"));
        assertRedirect(login + "%2F", get("/login.action"));
        assertPage("Page: <span id=\"path\">/pages/viewpage.action</span>", get("/pages/viewpage.action?pageId=1"));

        settings().createGlobalSettings().put("requireLogin", "true");
        assertRedirect(login + "%2Fpages%2Fviewpage.action%3FpageId%3D1", get("/pages/viewpage.action?pageId=1"));
    }

    @Test
    public void jiraSendsToItsHardSamlProviderAndTheLoginComesBackToThePage() throws Throwable {
        // The certificate is spliced in before samlProvider's closing tag, which only works
        // because that tag is written out in full.
        start("jira", false, samlProvider("corp", idp.url("/saml/sso")).replace("</provider>", "<certificate>" + idp.certificate() + "</certificate></provider>"));
        assertRoundTrip("/plugins/servlet/no.obredor.saml/sp/corp/login?target=%2Fsecure%2FDashboard.jspa");
    }

    @Test
    public void jiraSendsToItsHardOidcProviderAndTheLoginComesBackToThePage() throws Throwable {
        String issuer = idp.url("/oidc");
        // The provider's id attribute is what start extracts as the provider key.
        start("jira", false, "<provider id='corp' name='Corp' protocol='OIDC' kind='GENERIC' redirectPolicy='HARD' oidcClientId='atlas'"
                + " oidcClientSecret='secret' oidcClientSecretExpiry='0' oidcScopes='openid,profile,email' usernameAttribute='PREFERRED_USERNAME'"
                + " oidcDiscoveryUrl='" + issuer + "/.well-known/openid-configuration' jitDirectory='1'/>");
        // Only the start of the redirect is compared, so the query parameters of the authorize
        // request are free.
        assertRoundTrip(issuer + "/authorize?");
    }

    /**
     * An anonymous visit of the dashboard goes to the provider; logging in there ends on the
     * licence error while the app store is unpaid, and back on the dashboard, logged in, once paid.
     */
    private void assertRoundTrip(String providerLogin) throws Exception {
        // The first login ends with 401 and a page mentioning the licence; "icense" matches it
        // with either case of L. The user stays anonymous afterwards.
        HttpResponse<String> refused = loginAtProvider(providerLogin);
        assertEquals(refused.body(), 401, refused.statusCode());
        assertTrue(refused.body(), refused.body().contains("icense"));
        assertPage("<span id=\"user\">anonymous</span>", get("/secure/ViewProfile.jspa"));

        // Paying only flips the flag; the same host then accepts the next login.
        appStore.setPaid(true);
        assertRedirect("/secure/Dashboard.jspa", loginAtProvider(providerLogin));
        assertPage("<span id=\"user\">alice</span>", get("/secure/Dashboard.jspa"));
    }

    /** From the dashboard through the provider's login form, as alice; gives the host's answer to the provider's return. */
    private HttpResponse<String> loginAtProvider(String providerLogin) throws Exception {
        // The dashboard must redirect to the expected provider login before the redirects are
        // followed to the form.
        HttpResponse<String> response = get("/secure/Dashboard.jspa");
        assertTrue(location(response), location(response).startsWith(host.url(providerLogin)));
        while (response.statusCode() == 302) {
            response = get(location(response));
        }
        // Submits the provider's form as the test user. SAML answers with a form to post on to the
        // host, OIDC with a redirect to its callback.
        response = host.submit(browser, response, "username", "alice", "password", "alice", "login", "true");
        // SAML answers with a form posted on to the host, OIDC with a redirect to its callback.
        return response.statusCode() == 302 ? get(location(response)) : host.submit(browser, response);
    }

    /**
     * Hosts are built and started inside the test, not by a rule, so each test picks its own
     * product, data and providers.
     */
    private void start(String product, boolean anonymousAccess, String... providers) throws Throwable {
        host = new HostRule(product, String.format(DATA, anonymousAccess)).withCustomizer(appStore::register);
        for (String provider : providers) {
            // The lazy match takes the first " id='...'" attribute as the provider key, e.g. "a"
            // for samlProvider("a", ...). The leading space keeps it from matching oidcClientId.
            host.withProvider(provider.replaceAll("(?s).*? id='([^']+)'.*", "$1"), provider);
        }
        host.before();
    }

    /**
     * A HARD redirect policy with just-in-time users in directory 1, with an explicit closing tag
     * that the round-trip test replaces.
     */
    private static String samlProvider(String id, String ssoUrl) {
        return "<provider id='" + id + "' name='" + id + "' protocol='SAML' kind='GENERIC' redirectPolicy='HARD' idpURL='" + ssoUrl
                + "' jitDirectory='1'></provider>";
    }

    private PluginSettingsFactory settings() {
        return host.bean(PluginSettingsFactory.class);
    }

    /**
     * Status and Location are checked together; the body serves as the failure message.
     */
    private void assertRedirect(String path, HttpResponse<String> response) {
        assertEquals(response.body(), 302, response.statusCode());
        assertEquals(host.url(path), location(response));
    }

    /**
     * Requires a 200 whose body contains the expected text; the body doubles as the failure
     * message.
     */
    private static void assertPage(String expected, HttpResponse<String> response) {
        assertEquals(response.body(), 200, response.statusCode());
        assertTrue(response.body(), response.body().contains(expected));
    }

    /**
     * Every request goes through the test's one browser client.
     */
    private HttpResponse<String> get(String path) throws Exception {
        return host.get(browser, path);
    }
}
