package org.obredor.atlaskerb.connector.admin;

import static examplehost.HostRule.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import examplehost.HostRule;
import idpstandin.IdpStandInRule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.azure.AzureDirectory;

/**
 * The Azure AD connector's form on the example host, checked against the Graph stand-in. (Its
 * user filtering, the Azure-only options included, is in AdminPagesTest.)
 */
public class EditConnectorActionTest {

    private static final String CONNECTORS = "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin/connectors/";
    /**
     * Static fields initialize in textual order, so DATA must stay above the two class rules;
     * declared below them, it would still be null when they are built.
     */
    private static final String DATA = data();

    @ClassRule
    public static final IdpStandInRule standIn = new IdpStandInRule(DATA);
    @ClassRule
    public static final HostRule host = new HostRule("jira", DATA);

    /**
     * Replaced by logIn before each test and again after the restart in the first test.
     */
    private HttpClient admin;

    private static String data() {
        try {
            // Reads the whole resource as UTF-8; if the resource were missing, getResourceAsStream
            // returns null and class initialization fails with a NullPointerException.
            return new String(EditConnectorActionTest.class.getResourceAsStream("/azure-connector-data.json").readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void logIn() throws Exception {
        admin = host.login("admin", "admin");
    }

    /**
     * query is empty to create a connector, or "?id=..." to edit an existing one; the application
     * id is always "app1".
     */
    private HttpResponse<String> edit(String query, String tenantId, String applicationSecret) throws Exception {
        return host.postMultipart(admin, CONNECTORS + "edit-connector" + query, "tenantId", tenantId, "applicationId", "app1",
                "applicationSecret", applicationSecret);
    }

    private static AzureDirectory stored(String id) {
        // Asks the host bean on every call, so each read sees the current stored state; the cast
        // assumes the id names an Azure directory.
        return (AzureDirectory) host.bean(ConnectorConfManager.class).getDirectory(id);
    }

    @Test
    public void createdConnectorIsKeptAfterRestartAndAnEditWithABlankSecretKeepsTheStoredOne() throws Exception {
        HttpResponse<String> form = host.get(admin, CONNECTORS + "edit-connector");
        assertEquals(200, form.statusCode());
        assertTrue(form.body(), form.body().contains("name=\"tenantId\""));

        // The tenant is posted with surrounding spaces; the later check for "contoso" shows the
        // action trims it.
        HttpResponse<String> created = edit("", " contoso ", "s3cret");
        assertEquals(302, created.statusCode());
        String location = location(created);
        assertTrue(location, location.contains(CONNECTORS + "user-filtering?id="));
        // Adding 4 skips the characters "?id=", so ".../user-filtering?id=abc" gives "abc".
        String id = location.substring(location.indexOf("?id=") + 4);

        // The client's session predates the restart, so logIn runs again before any further
        // request.
        host.restart();
        logIn();
        assertEquals("contoso", stored(id).getTenantId());
        assertEquals("s3cret", stored(id).getApplicationSecret());
        String page = host.get(admin, CONNECTORS + "edit-connector?id=" + id).body();
        assertTrue(page, page.contains("value=\"app1\"") && page.contains("A secret is stored"));
        // Turns on useSAMAccountName through the manager rather than the form, so the final
        // assertion can show that a form edit keeps a setting the form never posts.
        AzureDirectory samAccountNames = stored(id);
        samAccountNames.setUseSAMAccountName(true);
        host.bean(ConnectorConfManager.class).saveOrEdit(samAccountNames);

        // A blank secret on an edit must leave the stored secret in place rather than overwrite
        // it.
        HttpResponse<String> edited = edit("?id=" + id, "contoso", "");
        assertEquals(302, edited.statusCode());
        assertTrue(location(edited).endsWith("user-filtering?id=" + id));
        assertEquals("s3cret", stored(id).getApplicationSecret());
        assertTrue(stored(id).isUseSAMAccountName());
    }

    @Test
    public void formIsShownAgainForMissingFieldsAndRefusedCredentials() throws Exception {
        // The count taken here is compared at the end to show that neither refused post added a
        // directory.
        int stored = host.bean(ConnectorConfManager.class).getDirectories().size();

        // A tenant of a single space is blank once trimmed, so it is reported as missing.
        HttpResponse<String> blankTenant = edit("", " ", "s3cret");
        assertEquals(200, blankTenant.statusCode());
        assertTrue(blankTenant.body(), blankTenant.body().contains("Required fields are missing: tenantId"));

        HttpResponse<String> wrongSecret = edit("", "contoso", "wrong");
        assertEquals(200, wrongSecret.statusCode());
        assertTrue(wrongSecret.body(), wrongSecret.body().contains("(status 401)") && wrongSecret.body().contains("Invalid client secret provided"));
        assertTrue(wrongSecret.body(), wrongSecret.body().contains("value=\"contoso\""));

        assertEquals(stored, host.bean(ConnectorConfManager.class).getDirectories().size());
    }
}
