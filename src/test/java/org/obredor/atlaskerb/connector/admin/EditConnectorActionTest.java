package org.obredor.atlaskerb.connector.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import examplehost.ExampleHost;
import idpstandin.GraphStandIn;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.azure.AzureDirectory;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.connector.model.UserLookupTransform;
import org.obredor.atlaskerb.connector.model.filters.ConnectorFilter;

/**
 * The Azure AD connector's form and user filtering on the example host, checked against the
 * Graph stand-in.
 */
public class EditConnectorActionTest {

    private static final String CONNECTORS = "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin/connectors/";

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    private static final HttpClient http = HttpClient.newHttpClient();
    private static File dataFile;
    private static File home;
    private static Server standIn;
    private static ExampleHost host;
    private static String session;

    @BeforeClass
    public static void start() throws Exception {
        dataFile = new File(EditConnectorActionTest.class.getResource("/azure-connector-data.json").toURI());
        home = tmp.newFolder("home");
        standIn = GraphStandIn.start(dataFile);
        startHost();
    }

    private static void startHost() throws Exception {
        host = ExampleHost.start("jira", home, 0, dataFile, null);
        HttpResponse<String> login = http.send(request("/login.jsp")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("os_username=admin&os_password=admin")).build(), HttpResponse.BodyHandlers.ofString());
        session = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
        standIn.stop();
    }

    private static HttpRequest.Builder request(String path) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + path));
        return session == null ? request : request.header("Cookie", session);
    }

    private static HttpResponse<String> get(String page) throws Exception {
        return http.send(request(CONNECTORS + page).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the fields as multipart/form-data, as the pages' forms do. */
    private static HttpResponse<String> post(String page, String... fields) throws Exception {
        String boundary = UUID.randomUUID().toString();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                    .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        return http.send(request(CONNECTORS + page).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Creates a connector through the form; returns its id. */
    private static String createConnector() throws Exception {
        HttpResponse<String> created = post("edit-connector", "tenantId", " contoso ", "applicationId", "app1", "applicationSecret", "s3cret");
        assertEquals(302, created.statusCode());
        String location = created.headers().firstValue("Location").orElseThrow();
        assertTrue(location, location.contains(CONNECTORS + "user-filtering?id="));
        return location.substring(location.indexOf("?id=") + 4);
    }

    private static AzureDirectory stored(String id) {
        return (AzureDirectory) host.getContext().getBean(ConnectorConfManager.class).getDirectory(id);
    }

    @Test
    public void createdConnectorIsSavedAndKeptAfterRestart() throws Exception {
        HttpResponse<String> form = get("edit-connector");
        assertEquals(200, form.statusCode());
        assertTrue(form.body(), form.body().contains("name=\"tenantId\""));

        String id = createConnector();
        host.stop();
        startHost();

        AzureDirectory directory = stored(id);
        assertEquals("contoso", directory.getTenantId());
        assertEquals("s3cret", directory.getApplicationSecret());
        String page = get("edit-connector?id=" + id).body();
        assertTrue(page, page.contains("value=\"app1\"") && page.contains("A secret is stored"));
    }

    @Test
    public void formIsShownAgainForMissingFieldsAndRefusedCredentials() throws Exception {
        int stored = host.getContext().getBean(ConnectorConfManager.class).getDirectories().size();

        HttpResponse<String> blankTenant = post("edit-connector", "tenantId", " ", "applicationId", "app1", "applicationSecret", "s3cret");
        assertEquals(200, blankTenant.statusCode());
        assertTrue(blankTenant.body(), blankTenant.body().contains("Required fields are missing: tenantId"));

        HttpResponse<String> wrongSecret = post("edit-connector", "tenantId", "contoso", "applicationId", "app1", "applicationSecret", "wrong");
        assertEquals(200, wrongSecret.statusCode());
        assertTrue(wrongSecret.body(), wrongSecret.body().contains("(status 401)") && wrongSecret.body().contains("Invalid client secret provided"));
        assertTrue(wrongSecret.body(), wrongSecret.body().contains("value=\"contoso\""));

        assertEquals(stored, host.getContext().getBean(ConnectorConfManager.class).getDirectories().size());
    }

    @Test
    public void editingWithABlankSecretKeepsTheStoredOne() throws Exception {
        String id = createConnector();
        HttpResponse<String> edited = post("edit-connector?id=" + id, "tenantId", "contoso", "applicationId", "app1", "applicationSecret", "");
        assertEquals(302, edited.statusCode());
        assertTrue(edited.headers().firstValue("Location").orElseThrow().endsWith("user-filtering?id=" + id));
        assertEquals("s3cret", stored(id).getApplicationSecret());
    }

    @Test
    public void userFilteringWithAzureOptionsIsSavedAndShownAgain() throws Exception {
        String id = createConnector();
        HttpResponse<String> saved = post("user-filtering", "connectorId", id, "objectTypeFilter", "USERS_AND_GROUPS",
                "groups", "INCLUDE_SUBSET", "includedGroupsKeep", "staff, devs", "usertype", "MEMBERS_ONLY", "useNamePart", "on",
                "memberships", "EXCLUDE_SUBSET", "excludedMemberships", "newsletter", "isAzure", "true", "useSAMAccountName", "on");
        assertEquals(302, saved.statusCode());
        assertTrue(saved.headers().firstValue("Location").orElseThrow().endsWith("user-filtering?id=" + id));

        AzureDirectory directory = stored(id);
        assertTrue(directory.isUseSAMAccountName());
        assertEquals(SecurityGroupFilter.ALL_GROUPS, directory.getSecurityGroupFilter());
        assertEquals(UserLookupTransform.NAME_PART, directory.getUsernameTransformation());
        assertEquals(ConnectorFilter.SelectionMode.INCLUDE_SUBSET, directory.getUserMembershipFilter().getMode());
        assertEquals("[staff, devs]", directory.getUserMembershipFilter().getIncludedGroups().toString());
        assertEquals("[newsletter]", directory.getGroupFilter().getExcludedGroups().toString());

        String page = get("user-filtering?id=" + id).body();
        for (String shown : new String[] {"value=\"INCLUDE_SUBSET\" checked", "value=\"staff,devs\"", "value=\"newsletter\"",
                "value=\"MEMBERS_ONLY\" checked", "name=\"useNamePart\" checked", "name=\"isAzure\"", "name=\"useSAMAccountName\" checked"}) {
            assertTrue(shown + " in " + page, page.contains(shown));
        }
        assertFalse(page, page.contains("name=\"securityGroupFilter\" checked"));
    }
}
