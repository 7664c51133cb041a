// Stand-in for outside identity-provider servers (SAML IdP, OpenID Connect provider, Azure AD Graph API), for local runs and tests.
package idpstandin;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opensaml.core.config.InitializationService;

/**
 * The outside servers on one local port (127.0.0.1). Usage: {@code IdpStandIn <port> <data file>};
 * port 0 picks a free port. Prints {@code IdpStandIn listening on http://localhost:<port>} once started.
 * <pre>
 * OpenID Connect provider   /oidc/.well-known/openid-configuration, /oidc/authorize, /oidc/token, /oidc/userinfo
 * SAML identity provider    /saml/sso (SSO, redirect or POST binding), /saml/slo (single logout),
 *                           /saml/certificate (signing certificate, base64 DER, for provider.xml)
 * Azure AD (login + Graph)  POST /&lt;tenant&gt;/oauth2/v2.0/token, /v1.0/users, /v1.0/groups,
 *                           /v1.0/groups/&lt;id&gt;/members, POST /v1.0/$batch
 *                           (the host points connector.azure.login.url and connector.azure.graph.url here)
 * </pre>
 * The data file is the example host's JSON file (see examplehost.UserStore); this program reads its
 * users (names case-insensitive, inactive users cannot log in) and two sections of its own:
 * <pre>
 * { "users": [ {"name": "alice", "password": "pw", "displayName": "Alice Smith", "email": "alice@example.com",
 *               "active": true, "groups": ["jira-users"], "attributes": {"department": "R&amp;D"}} ],
 *   "oidcClients": [ {"clientId": "atlas", "clientSecret": "secret"} ],
 *   "azure": { "tenantId": "t1", "applicationId": "app1", "applicationSecret": "secret",
 *              "users": [ {"id": "u1", "userPrincipalName": "bob@t1.example", "mail": "bob@example.com",
 *                          "givenName": "Bob", "surname": "Jones", "displayName": "Bob Jones", "accountEnabled": true,
 *                          "userType": "Member", "onPremisesSamAccountName": "bob"} ],
 *              "groups": [ {"id": "g1", "displayName": "staff", "description": "All staff", "securityEnabled": true,
 *                           "members": ["u1", "g2"]} ] } }
 * </pre>
 * Azure users and groups are served with all their fields; a missing {@code id} is derived from the
 * userPrincipalName (users) or displayName (groups); members name ids, userPrincipalNames or group displayNames.
 * Without {@code azure.users} the Graph API serves the host users (userPrincipalName and
 * onPremisesSamAccountName = name) and, as security groups, their groups.
 * The SAML signing key and certificate are kept in {@code <data file>.saml-signing.p12} (made on first start).
 */
public class IdpStandIn {

    final JSONObject data;
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();
    volatile String baseUrl;

    IdpStandIn(JSONObject data) {
        this.data = data;
        JSONArray list = data.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            users.putIfAbsent(list.getJSONObject(i).getString("name").toLowerCase(Locale.ROOT), list.getJSONObject(i));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: IdpStandIn <port> <data file>");
            System.exit(2);
        }
        File dataFile = new File(args[1]);
        IdpStandIn idp = new IdpStandIn(new JSONObject(Files.readString(dataFile.toPath())));
        InitializationService.initialize();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(Integer.parseInt(args[0]));
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.addServlet(new ServletHolder(new OidcProvider(idp)), "/oidc/*");
        context.addServlet(new ServletHolder(new SamlIdp(idp, SamlIdp.loadOrCreateCredential(new File(dataFile.getPath() + ".saml-signing.p12")))), "/saml/*");
        context.addServlet(new ServletHolder(new GraphApi(idp)), "/");
        server.setHandler(context);
        server.start();
        idp.baseUrl = "http://localhost:" + connector.getLocalPort();
        System.out.println("IdpStandIn listening on " + idp.baseUrl);
        server.join();
    }

    /** The user of the data file with this name (names are case-insensitive, the first one wins, as in the host), or null. */
    JSONObject user(String name) {
        return users.get(name.toLowerCase(Locale.ROOT));
    }

    /** The active user of the data file with this name and password, or null. */
    JSONObject authenticate(String name, String password) {
        JSONObject user = name == null ? null : user(name);
        if (user == null || password == null || !password.equals(user.optString("password", null)) || !user.optBoolean("active", true)) {
            return null;
        }
        return user;
    }

    static List<String> groups(JSONObject user) {
        List<String> groups = new ArrayList<>();
        JSONArray list = user.optJSONArray("groups");
        for (int i = 0; list != null && i < list.length(); i++) {
            groups.add(list.getString(i));
        }
        return groups;
    }

    String newId() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return Hex.encodeHexString(bytes);
    }

    static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String esc(String value) {
        return StringEscapeUtils.escapeHtml4(value == null ? "" : value);
    }

    static void json(HttpServletResponse resp, int status, JSONObject body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(body.toString());
    }

    static void html(HttpServletResponse resp, int status, String title, String body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write("<!DOCTYPE html><html><head><title>" + esc(title) + "</title></head><body>" + body + "</body></html>");
    }

    /** The plain login form, posting the hidden fields back with username and password (or cancel). */
    static void loginForm(HttpServletResponse resp, String action, String title, String error, Map<String, String> hidden, boolean offerBrokenSignature) throws IOException {
        StringBuilder body = new StringBuilder("<h1>" + esc(title) + "</h1>");
        if (error != null) {
            body.append("<p class=\"error\">").append(esc(error)).append("</p>");
        }
        body.append("<form method=\"post\" action=\"").append(esc(action)).append("\">");
        hidden.forEach((name, value) -> {
            if (value != null) {
                body.append("<input type=\"hidden\" name=\"").append(esc(name)).append("\" value=\"").append(esc(value)).append("\">");
            }
        });
        body.append("<p><label>Username <input name=\"username\" autofocus></label></p>")
                .append("<p><label>Password <input name=\"password\" type=\"password\"></label></p>");
        if (offerBrokenSignature) {
            body.append("<p><label><input type=\"checkbox\" name=\"breakSignature\" value=\"true\"> Break the signature (for tests)</label></p>");
        }
        body.append("<p><button type=\"submit\" name=\"login\" value=\"true\">Log in</button> ")
                .append("<button type=\"submit\" name=\"cancel\" value=\"true\">Cancel</button></p></form>");
        html(resp, error == null ? 200 : 401, title, body.toString());
    }

    /** A page that posts the fields to the action at once (the SAML HTTP-POST binding). */
    static void autoPost(HttpServletResponse resp, String action, Map<String, String> fields) throws IOException {
        StringBuilder body = new StringBuilder("<form method=\"post\" action=\"" + esc(action) + "\">");
        fields.forEach((name, value) -> {
            if (value != null) {
                body.append("<input type=\"hidden\" name=\"").append(esc(name)).append("\" value=\"").append(esc(value)).append("\">");
            }
        });
        body.append("<noscript><button type=\"submit\">Continue</button></noscript></form>");
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write("<!DOCTYPE html><html><head><title>Continue</title></head><body onload=\"document.forms[0].submit()\">" + body + "</body></html>");
    }
}
