package idpstandin;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

/**
 * Starts the stand-in's OpenID Connect provider alone on a free local port; its issuer is
 * {@code http://localhost:<port>/oidc}.
 */
public final class OidcStandIn {

    private OidcStandIn() {
    }

    public static Server start(File dataFile) throws Exception {
        IdpStandIn idp = new IdpStandIn(new JSONObject(Files.readString(dataFile.toPath())));
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.addServlet(new ServletHolder(new OidcProvider(idp)), "/oidc/*");
        server.setHandler(context);
        server.start();
        idp.baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return server;
    }
}
