package org.obredor.atlaskerb.saml.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import examplehost.ExampleHost;
import examplehost.TestAppStore;
import examplehost.UserStore;
import idpstandin.SamlStandIn;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.IdpConfManager;

/**
 * The SAML jobs through the endpoint as the example host serves it, against the stand-in
 * identity provider: the login test, the real login behind the licence, single logout.
 */
@RunWith(Parameterized.class)
public class ServiceProviderServletTest {
    private static final String HOST_DATA = "{directories: [{id: 1, name: 'Internal directory', type: 'INTERNAL'}],"
            + " groups: ['jira-administrators', 'confluence-administrators', 'jira-users', 'confluence-users', 'staff', 'devs'],"
            + " users: [{name: 'admin', password: 'admin', groups: ['jira-administrators', 'confluence-administrators']},"
            + " {name: 'alice', password: 'alice', displayName: 'Alice Smith', email: 'alice@example.com', groups: ['devs']}]}";
    private static final String IDP_DATA = "{users: ["
            + "{name: 'alice', password: 'alice', displayName: 'Alice Smith', email: 'alice@example.com', groups: ['staff', 'ops']},"
            + "{name: 'carol', password: 'carol', displayName: 'Carol New', email: 'carol@example.com', groups: ['staff']},"
            + "{name: 'erin@example.com', password: 'erin', displayName: 'Erin', email: 'erin@example.com'},"
            + "{name: 'dave@other.org', password: 'dave', displayName: 'Dave', email: 'dave@other.org'}]}";
    private static final TestAppStore APP_STORE = new TestAppStore();
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();
    private static Server idp;
    private static String idpUrl;
    private static String certificate;
    /** One host at a time: the host's component lookup is one per process, as in the product. */
    private static ExampleHost host;
    @Parameterized.Parameter
    public String product;

    @Parameterized.Parameters(name = "{0}")
    public static List<String> products() {
        return List.of("jira", "confluence");
    }

    @BeforeClass
    public static void startIdp() throws Exception {
        File data = FOLDER.newFile("idp.json");
        Files.writeString(data.toPath(), IDP_DATA);
        idp = SamlStandIn.start(data);
        idpUrl = "http://localhost:" + ((ServerConnector) idp.getConnectors()[0]).getLocalPort() + "/saml";
        certificate = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(idpUrl + "/certificate")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @AfterClass
    public static void stopIdp() throws Exception {
        idp.stop();
    }

    /** The providers point at the stand-in; the service provider's key is made as the admin pages make it with a new provider. */
    @Parameterized.BeforeParam
    public static void startHost(String name) throws Exception {
        File home = FOLDER.newFolder(name);
        String common = " kind='GENERIC' protocol='SAML' idpURL='" + idpUrl + "/sso' customNameAttribute='displayName'"
                + " customEmailAttribute='email' idpGroupsAttribute='groups' jitDirectory='1'";
        String cert = "<certificate>" + certificate + "</certificate></provider>";
        Map<String, String> providers = Map.of(
                "lab", "<provider name='Lab'" + common + "><managedGroup name='staff'/>" + cert,
                "main", "<provider name='Main'" + common + " userNotFoundPolicy='CREATE' defaultGroups='" + name + "-users'"
                        + " singleLogoutEnabled='true' singleLogoutServiceURL='" + idpUrl + "/slo'><managedGroup name='staff'/><managedGroup name='devs'/>" + cert,
                "strict", "<provider name='Strict'" + common + " userNotFoundPolicy='REJECT' usePostBinding='true'"
                        + " usernamePolicy='KNOWN_DOMAINS' knownDomains='example.com'>" + cert,
                "off", "<provider name='Off'" + common + " enabled='false'>" + cert);
        for (Map.Entry<String, String> provider : providers.entrySet()) {
            File dir = new File(home, "saml/providers/" + provider.getKey());
            Files.createDirectories(dir.toPath());
            Files.writeString(new File(dir, "provider.xml").toPath(), provider.getValue());
        }
        File data = new File(home, "data.json");
        Files.writeString(data.toPath(), HOST_DATA);
        host = ExampleHost.start(name, home, 0, data, APP_STORE::register);
    }

    @Parameterized.AfterParam
    public static void stopHost() throws Exception {
        host.stop();
    }

    @Test
    public void loginTestIsRecordedAndEvaluatedAndItsSettingsPreviewedOrSaved() throws Exception {
        Browser admin = new Browser().post(url(product.equals("jira") ? "/login.jsp" : "/dologin.action"), Map.of("os_username", "admin", "os_password", "admin"));
        String page = url("/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin/providers/lab/evaluate-test");
        admin.get(page + "?run").submit(Map.of("username", "alice", "password", "alice"));
        assertTrue(admin.url, admin.url.startsWith(page + "?id="));
        assertPage(admin, "<saml2p:AuthnRequest", "<saml2p:Response", "The response is valid.", "alice@example.com",
                "Username searched: alice;", "Matching user: alice, Alice Smith");
        String id = StringUtils.substringAfter(admin.url, "id=");

        Map<String, String> form = new HashMap<>(Map.of("id", id, "usernameAttribute", "CUSTOM_SAML_ATTRIBUTE_NAME", "customUsernameAttributeName", "email",
                "userLookupAttribute", "USERNAME", "customNameAttributeSelector", "displayName", "customEmailAttributeSelector", "email"));
        assertPage(admin.post(page, form), "Username searched: alice@example.com;", "only previewed");
        assertEquals(UsernameAttribute.NAME_ID, provider("lab").getUsernameAttributePriority().get(0).getLeft());
        form.put("saveSettings", "save");
        admin.post(page, form);
        assertEquals(page + "?id=" + id, admin.url);
        assertEquals(Pair.of(UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "email"), provider("lab").getUsernameAttributePriority().get(0));

        form.remove("saveSettings");
        form.putAll(Map.of("addKnownDomain", "add", "domain", "example.com", "manageGroups", "manage", "manage_group_ops", "on"));
        admin.post(page, form);
        assertTrue(provider("lab").getKnownDomains().contains("example.com"));
        assertEquals(List.of("ops", "staff"), provider("lab").getManagedGroups().stream().map(ManagedGroup::getName).collect(Collectors.toList()));

        admin.get(page + "?run").submit(Map.of("username", "alice", "password", "alice", "breakSignature", "true"));
        assertTrue(admin.url, admin.url.startsWith(page + "?id="));
        assertPage(admin, "INVALID_SIGNATURE: The signature of Assertion", "Code: FAILED_SAML_VALIDATION");

        int recorded = bean(IdpConfManager.class).getRecordedTests("lab").size();
        Browser user = new Browser().get(sp("lab", "usertest")).submit(Map.of("username", "alice", "password", "alice"));
        assertFalse(user.url, user.url.contains("evaluate-test"));
        assertEquals(recorded + 1, bean(IdpConfManager.class).getRecordedTests("lab").size());

        assertEquals(404, new Browser().get(sp("off", "login")).status);
        assertEquals(404, new Browser().get(sp("nobody", "login")).status);
    }

    @Test
    public void realLoginIsRefusedWhileTheAppIsUnpaid() throws Exception {
        APP_STORE.setPaid(false);
        Browser browser = login("main", "alice");
        assertEquals(401, browser.status);
        assertPage(browser, "Obredor SSO Plugin license is not valid");
        assertFalse(browser.get(url("/")).body.contains("<span id=\"user\">alice"));
    }

    @Test
    public void paidLoginStartsASessionCreatesUnknownUsersAndFollowsManagedGroups() throws Exception {
        APP_STORE.setPaid(true);
        UserStore users = bean(UserStore.class);
        users.addUserToGroup(users.getUser("alice"), users.getGroup("devs"));
        Browser alice = login("main", "alice");
        assertEquals(url("/browse/ABC-1"), alice.url);
        assertPage(alice, "Logged in as: <span id=\"user\">alice</span>");
        assertTrue(users.isUserMemberOfGroup("alice", "staff"));
        assertFalse(users.isUserMemberOfGroup("alice", "devs"));
        assertFalse(users.isUserMemberOfGroup("alice", "ops"));

        assertPage(login("main", "carol"), "Logged in as: <span id=\"user\">carol</span>");
        assertEquals(1L, users.getUser("carol").getDirectoryId());
        assertTrue(users.isUserMemberOfGroup("carol", product + "-users"));
        assertTrue(users.isUserMemberOfGroup("carol", "staff"));

        Browser erin = login("strict", "erin@example.com");
        assertEquals(401, erin.status);
        assertPage(erin, "Account not found in", "for username erin@example.com using SAML");
        assertPage(login("strict", "dave@other.org"), "Identity provider does not allow logging in users from domain @other.org");
    }

    @Test
    public void singleLogoutGoesThroughTheProviderAndEndsTheSession() throws Exception {
        APP_STORE.setPaid(true);
        Browser alice = login("main", "alice");
        assertPage(alice.get(url("/")), "<span id=\"user\">alice</span>");
        alice.get(sp("main", "logout"));
        assertTrue(alice.url, alice.url.startsWith(sp("main", "logout?SAMLResponse=")));
        assertPage(alice, "You are logged out of", "and of Main.");
        assertFalse(alice.get(url("/")).body.contains("<span id=\"user\">alice"));
    }

    /** Login through the provider, at the stand-in as the user, for the page /browse/ABC-1. */
    private Browser login(String provider, String user) throws Exception {
        return new Browser().get(sp(provider, "login?target=/browse/ABC-1"))
                .submit(Map.of("username", user, "password", StringUtils.substringBefore(user, "@")));
    }

    private String sp(String provider, String action) {
        return url("/plugins/servlet/no.obredor.saml/sp/" + provider + "/" + action);
    }

    private static String url(String path) {
        return "http://localhost:" + host.getPort() + path;
    }

    private static <T> T bean(Class<T> type) {
        return host.getContext().getBean(type);
    }

    private IdpConfiguration provider(String id) {
        return bean(IdpConfManager.class).getIdentityProviderById(id);
    }

    private static void assertPage(Browser browser, String... texts) {
        for (String text : texts) {
            assertTrue(browser.url + " lacks " + text + ":\n" + browser.body, browser.body.contains(text));
        }
    }
}
