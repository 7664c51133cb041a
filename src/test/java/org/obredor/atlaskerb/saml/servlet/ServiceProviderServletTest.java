/*
 * Runs each test once for each of the two product values, against a host built for that product,
 * with four providers that all point at the identity provider run by IdpStandInRule. Each test
 * drives Browser through real redirects and posts. It then checks the pages and the state the
 * host's beans hold: IdpConfManager for provider settings and recorded tests, and UserStore for
 * users and groups. Two tests call setPaid(true) before logging in;
 * realLoginIsRefusedWhileTheAppIsUnpaid logs in without it and gets the licence refusal.
 */
package org.obredor.atlaskerb.saml.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import examplehost.HostRule;
import examplehost.TestAppStore;
import examplehost.UserStore;
import idpstandin.IdpStandInRule;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.security.x509.X509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;

/**
 * The SAML jobs through the endpoint as the example host serves it, against the stand-in
 * identity provider: the login test, the real login behind the licence, single logout.
 */
@RunWith(Parameterized.class)
public class ServiceProviderServletTest {
    /**
     * The host starts with directory 1 and one user shared with the identity provider, who is a
     * member only of "devs". It also has a "-users" group for each product value, which the main
     * provider's defaultGroups uses.
     */
    private static final String HOST_DATA = "{directories: [{id: 1, name: 'Internal directory', type: 'INTERNAL'}],"
            + " groups: ['jira-administrators', 'confluence-administrators', 'jira-users', 'confluence-users', 'staff', 'devs'],"
            + " users: [{name: 'admin', password: 'admin', groups: ['jira-administrators', 'confluence-administrators']},"
            + " {name: 'alice', password: 'alice', displayName: 'Alice Smith', email: 'alice@example.com', groups: ['devs']}]}";
    /**
     * Holds one user shared with the host (groups staff and ops), one user unknown to the host,
     * and two users named by email in different domains for the strict provider. Each password is
     * the username's part before '@', which login relies on.
     */
    private static final String IDP_DATA = "{users: ["
            + "{name: 'alice', password: 'alice', displayName: 'Alice Smith', email: 'alice@example.com', groups: ['staff', 'ops']},"
            + "{name: 'carol', password: 'carol', displayName: 'Carol New', email: 'carol@example.com', groups: ['staff']},"
            + "{name: 'erin@example.com', password: 'erin', displayName: 'Erin', email: 'erin@example.com'},"
            + "{name: 'dave@other.org', password: 'dave', displayName: 'Dave', email: 'dave@other.org'}]}";
    @ClassRule
    public static final IdpStandInRule idp = new IdpStandInRule(IDP_DATA);

    /**
     * JUnit builds a new instance for each test method, so each test gets its own HostRule from
     * the constructor.
     */
    @Rule
    public final HostRule host;
    /**
     * Registered into the host through withCustomizer. Only tests that call setPaid(true) get a
     * paid app.
     */
    private final TestAppStore appStore = new TestAppStore();
    private final String product;

    /**
     * The name pattern labels each run with its product value.
     */
    @Parameterized.Parameters(name = "{0}")
    public static List<String> products() {
        return List.of("jira", "confluence");
    }

    /** The providers point at the stand-in; the service provider's key is made as the admin pages make it with a new provider. */
    public ServiceProviderServletTest(String product) throws Exception {
        this.product = product;
        // All four providers share this SSO URL, these attribute names and just-in-time directory
        // 1.
        String common = " kind='GENERIC' protocol='SAML' idpURL='" + idp.url("/saml/sso") + "' customNameAttribute='displayName'"
                + " customEmailAttribute='email' idpGroupsAttribute='groups' jitDirectory='1'";
        // This string also closes the provider element, so each provider's markup must end with
        // it.
        String cert = "<certificate>" + idp.certificate() + "</certificate></provider>";
        // lab manages only staff. main creates unknown users with the product's users group,
        // manages staff and devs, and enables single logout. strict rejects unknown users, uses
        // the POST binding and allows only one domain. off is disabled.
        host = new HostRule(product, HOST_DATA).withCustomizer(appStore::register)
                .withProvider("lab", "<provider name='Lab'" + common + "><managedGroup name='staff'/>" + cert)
                .withProvider("main", "<provider name='Main'" + common + " userNotFoundPolicy='CREATE' defaultGroups='" + product + "-users'"
                        + " singleLogoutEnabled='true' singleLogoutServiceURL='" + idp.url("/saml/slo") + "'><managedGroup name='staff'/>"
                        + "<managedGroup name='devs'/>" + cert)
                .withProvider("strict", "<provider name='Strict'" + common + " userNotFoundPolicy='REJECT' usePostBinding='true'"
                        + " usernamePolicy='KNOWN_DOMAINS' knownDomains='example.com'>" + cert)
                .withProvider("off", "<provider name='Off'" + common + " enabled='false'>" + cert);
    }

    @Test
    public void loginTestIsRecordedAndEvaluatedAndItsSettingsPreviewedOrSaved() throws Exception {
        // The admin session lives in this Browser's cookies, which the admin pages below need.
        Browser admin = new Browser().post(host.url(host.loginAction()), Map.of("os_username", "admin", "os_password", "admin"));
        String page = host.url("/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin/providers/lab/evaluate-test");
        // "?run" leads to the identity provider's login form. Submitting it lets Browser follow
        // the response back until it lands on the evaluation page with "?id=".
        admin.get(page + "?run").submit(Map.of("username", "alice", "password", "alice"));
        assertTrue(admin.url, admin.url.startsWith(page + "?id="));
        assertPage(admin, "<saml2p:AuthnRequest", "<saml2p:Response", "The response is valid.", "alice@example.com",
                "Username searched: alice;", "Matching user: alice, Alice Smith");
        // The recorded test's id lets the same response be evaluated again under other settings.
        String id = StringUtils.substringAfter(admin.url, "id=");

        // This is a mutable copy because later steps add and remove keys from it.
        Map<String, String> form = new HashMap<>(Map.of("id", id, "usernameAttribute", "CUSTOM_SAML_ATTRIBUTE_NAME", "customUsernameAttributeName", "email",
                "userLookupAttribute", "USERNAME", "customNameAttributeSelector", "displayName", "customEmailAttributeSelector", "email"));
        // Without saveSettings, the evaluation searches by the email attribute but the stored
        // provider keeps NAME_ID first.
        assertPage(admin.post(page, form), "Username searched: alice@example.com;", "only previewed");
        assertEquals(UsernameAttribute.NAME_ID, provider("lab").getUsernameAttributePriority().get(0).getLeft());
        // With saveSettings, the stored first priority changes and the browser stays on the same
        // test id.
        form.put("saveSettings", "save");
        admin.post(page, form);
        assertEquals(page + "?id=" + id, admin.url);
        assertEquals(Pair.of(UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "email"), provider("lab").getUsernameAttributePriority().get(0));

        // saveSettings is removed so this post only adds a known domain and makes ops a managed
        // group beside staff.
        form.remove("saveSettings");
        form.putAll(Map.of("addKnownDomain", "add", "domain", "example.com", "manageGroups", "manage", "manage_group_ops", "on"));
        admin.post(page, form);
        assertTrue(provider("lab").getKnownDomains().contains("example.com"));
        assertEquals(List.of("ops", "staff"), provider("lab").getManagedGroups().stream().map(ManagedGroup::getName).collect(Collectors.toList()));

        // breakSignature makes the login response fail signature validation, and that failure is
        // still recorded and shown.
        admin.get(page + "?run").submit(Map.of("username", "alice", "password", "alice", "breakSignature", "true"));
        assertTrue(admin.url, admin.url.startsWith(page + "?id="));
        assertPage(admin, "INVALID_SIGNATURE: The signature of Assertion", "Code: FAILED_SAML_VALIDATION");

        int recorded = host.bean(IdpConfManager.class).getRecordedTests("lab").size();
        // A non-admin browser runs the user-side test. It must not end on the evaluation page, yet
        // it adds exactly one recorded test.
        Browser user = new Browser().get(sp("lab", "usertest")).submit(Map.of("username", "alice", "password", "alice"));
        assertFalse(user.url, user.url.contains("evaluate-test"));
        assertEquals(recorded + 1, host.bean(IdpConfManager.class).getRecordedTests("lab").size());

        // A disabled provider and an unknown id both answer 404.
        assertEquals(404, new Browser().get(sp("off", "login")).status);
        assertEquals(404, new Browser().get(sp("nobody", "login")).status);
    }

    @Test
    public void realLoginIsRefusedWhileTheAppIsUnpaid() throws Exception {
        // The app is left unpaid, so the login reaches the host and is refused with 401, and no
        // session starts.
        Browser browser = login("main", "alice");
        assertEquals(401, browser.status);
        assertPage(browser, "Obredor SSO Plugin license is not valid");
        assertFalse(browser.get(host.url("/")).body.contains("<span id=\"user\">alice"));
    }

    @Test
    public void paidLoginStartsASessionCreatesUnknownUsersAndFollowsManagedGroups() throws Exception {
        appStore.setPaid(true);
        UserStore users = host.bean(UserStore.class);
        Browser alice = login("main", "alice");
        // The final URL is the target that login passed in, reached after the assertion was
        // consumed.
        assertEquals(host.url("/browse/ABC-1"), alice.url);
        assertPage(alice, "Logged in as: <span id=\"user\">alice</span>");
        // main manages staff and devs. The identity provider sends staff and ops, so staff is
        // added, devs is removed and ops, not managed, is not added.
        assertTrue(users.isUserMemberOfGroup("alice", "staff"));
        assertFalse(users.isUserMemberOfGroup("alice", "devs"));
        assertFalse(users.isUserMemberOfGroup("alice", "ops"));

        // A user unknown to the host is created in directory 1, with the product's users group
        // plus the staff group from the identity provider.
        assertPage(login("main", "carol"), "Logged in as: <span id=\"user\">carol</span>");
        assertEquals(1L, users.getUser("carol").getDirectoryId());
        assertTrue(users.isUserMemberOfGroup("carol", product + "-users"));
        assertTrue(users.isUserMemberOfGroup("carol", "staff"));

        // strict rejects a user in the allowed domain who has no account, and refuses a user from
        // another domain before any lookup.
        Browser erin = login("strict", "erin@example.com");
        assertEquals(401, erin.status);
        assertPage(erin, "Account not found in", "for username erin@example.com using SAML");
        assertPage(login("strict", "dave@other.org"), "Identity provider does not allow logging in users from domain @other.org");
    }

    @Test
    public void singleLogoutGoesThroughTheProviderAndEndsTheSession() throws Exception {
        appStore.setPaid(true);
        Browser alice = login("main", "alice");
        assertPage(alice.get(host.url("/")), "<span id=\"user\">alice</span>");
        // Logout passes through the identity provider's SLO endpoint and comes back as a
        // SAMLResponse to the same logout path.
        alice.get(sp("main", "logout"));
        assertTrue(alice.url, alice.url.startsWith(sp("main", "logout?SAMLResponse=")));
        assertPage(alice, "You are logged out of", "and of Main.");
        assertFalse(alice.get(host.url("/")).body.contains("<span id=\"user\">alice"));
    }

    @Test
    public void metadataNamesTheEndpointsAndHoldsTheCertificate() throws Exception {
        HttpResponse<String> metadata = host.get(HostRule.browser(), sp("main", "metadata.xml"));
        // The media type is checked by prefix so that a charset parameter still passes.
        assertTrue(metadata.headers().firstValue("Content-Type").orElse("").startsWith("application/samlmetadata+xml"));
        EntityDescriptor entity = (EntityDescriptor) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                new ByteArrayInputStream(metadata.body().getBytes(StandardCharsets.UTF_8)));
        SPSSODescriptor descriptor = entity.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
        // The entity ID and the assertion consumer location are both the login URL, and the
        // consumer uses the POST binding.
        assertEquals(sp("main", "login"), entity.getEntityID());
        assertEquals(sp("main", "login"), descriptor.getAssertionConsumerServices().get(0).getLocation());
        assertEquals(SAMLConstants.SAML2_POST_BINDING_URI, descriptor.getAssertionConsumerServices().get(0).getBinding());
        assertEquals(sp("main", "logout"), descriptor.getSingleLogoutServices().get(0).getLocation());
        // The first KeyInfo certificate must be the service provider's signing certificate.
        assertEquals(((X509Credential) host.bean(IdpConfManager.class).getSpSigningCredential()).getEntityCertificate(),
                KeyInfoSupport.getCertificates(descriptor.getKeyDescriptors().get(0).getKeyInfo()).get(0));
        assertEquals(404, new Browser().get(sp("off", "metadata.xml")).status);
    }

    /** Login through the provider, at the stand-in as the user, for the page /browse/ABC-1. */
    private Browser login(String provider, String user) throws Exception {
        // The password is the username before '@': "name@domain" logs in with "name", and a plain
        // name with itself.
        return new Browser().get(sp(provider, "login?target=/browse/ABC-1"))
                .submit(Map.of("username", user, "password", StringUtils.substringBefore(user, "@")));
    }

    private String sp(String provider, String action) {
        return host.url("/plugins/servlet/no.obredor.saml/sp/" + provider + "/" + action);
    }

    private IdpConfiguration provider(String id) {
        // Reads the configuration from the host's bean, so each assertion sees what was saved.
        return host.bean(IdpConfManager.class).getIdentityProviderById(id);
    }

    private static void assertPage(Browser browser, String... texts) {
        for (String text : texts) {
            // A failure message carries the URL and the whole body, to show what the page did
            // hold.
            assertTrue(browser.url + " lacks " + text + ":\n" + browser.body, browser.body.contains(text));
        }
    }
}
