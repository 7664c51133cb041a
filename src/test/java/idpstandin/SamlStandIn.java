package idpstandin;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.opensaml.core.config.InitializationService;

/**
 * Starts the stand-in's SAML identity provider alone on a free local port: SSO at
 * {@code http://localhost:<port>/saml/sso}, its signing certificate at {@code /saml/certificate}.
 */
public final class SamlStandIn {

    private SamlStandIn() {
    }

    public static Server start(File dataFile) throws Exception {
        InitializationService.initialize();
        IdpStandIn idp = new IdpStandIn(new JSONObject(Files.readString(dataFile.toPath())));
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.addServlet(new ServletHolder(new SamlIdp(idp, SamlIdp.loadOrCreateCredential(new File(dataFile.getPath() + ".saml-signing.p12")))), "/saml/*");
        server.setHandler(context);
        server.start();
        idp.baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return server;
    }
}
