package idpstandin;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.opensaml.core.config.InitializationService;

/**
 * The stand-in for a test, as IdpStandIn's main serves it, on a free local port: the OpenID Connect
 * provider under {@code /oidc}, the SAML identity provider under {@code /saml}, the Graph API at the
 * root; the connector's Azure URLs point at it. Its data is a JSON string (single quotes allowed).
 */
public class IdpStandInRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private final String data;
    private Server server;
    private String baseUrl;

    public IdpStandInRule(String data) {
        this.data = data;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return folder.apply(super.apply(base, description), description);
    }

    @Override
    protected void before() throws Throwable {
        InitializationService.initialize();
        IdpStandIn idp = new IdpStandIn(new JSONObject(data));
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.addServlet(new ServletHolder(new OidcProvider(idp)), "/oidc/*");
        context.addServlet(new ServletHolder(new SamlIdp(idp, SamlIdp.loadOrCreateCredential(new File(folder.getRoot(), "saml-signing.p12")))), "/saml/*");
        context.addServlet(new ServletHolder(new GraphApi(idp)), "/");
        server.setHandler(context);
        server.start();
        idp.baseUrl = baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty("connector.azure.login.url", baseUrl);
        System.setProperty("connector.azure.graph.url", baseUrl);
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A path on the stand-in as a URL, e.g. {@code /oidc} for the OIDC issuer. */
    public String url(String path) {
        return baseUrl + path;
    }

    /** The SAML identity provider's signing certificate, Base64, as it goes into provider.xml. */
    public String certificate() throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url("/saml/certificate"))).build(),
                HttpResponse.BodyHandlers.ofString()).body().trim();
    }
}
