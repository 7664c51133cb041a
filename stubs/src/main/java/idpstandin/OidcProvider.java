// Stand-in for outside identity-provider servers (SAML IdP, OpenID Connect provider, Azure AD Graph API), for local runs and tests.
package idpstandin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenID Connect provider (authorization code flow) under /oidc: the users come from the data file,
 * the clients from its {@code oidcClients}. Codes are single use and live 10 minutes, access tokens
 * one hour; the id token is an HS256 JWT keyed with the client secret.
 */
class OidcProvider extends HttpServlet {

    private static final long CODE_LIFETIME_MILLIS = 10 * 60 * 1000L;
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final IdpStandIn idp;
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> accessTokens = new ConcurrentHashMap<>();

    OidcProvider(IdpStandIn idp) {
        this.idp = idp;
    }

    private String issuer() {
        return idp.baseUrl + "/oidc";
    }

    private String clientSecret(String clientId) {
        JSONArray clients = idp.data.optJSONArray("oidcClients");
        for (int i = 0; clients != null && i < clients.length(); i++) {
            if (clients.getJSONObject(i).getString("clientId").equals(clientId)) {
                return clients.getJSONObject(i).getString("clientSecret");
            }
        }
        return null;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = String.valueOf(req.getPathInfo());
        if (path.equals("/.well-known/openid-configuration")) {
            IdpStandIn.json(resp, 200, new JSONObject()
                    .put("issuer", issuer())
                    .put("authorization_endpoint", issuer() + "/authorize")
                    .put("token_endpoint", issuer() + "/token")
                    .put("userinfo_endpoint", issuer() + "/userinfo")
                    .put("scopes_supported", new JSONArray().put("openid").put("profile").put("email").put("groups"))
                    .put("response_types_supported", new JSONArray().put("code"))
                    .put("grant_types_supported", new JSONArray().put("authorization_code"))
                    .put("subject_types_supported", new JSONArray().put("public"))
                    .put("id_token_signing_alg_values_supported", new JSONArray().put("HS256"))
                    .put("token_endpoint_auth_methods_supported", new JSONArray().put("client_secret_basic").put("client_secret_post"))
                    .put("claims_supported", new JSONArray().put("sub").put("preferred_username").put("name").put("email").put("groups")));
        } else if (path.equals("/authorize")) {
            // Any redirect_uri is accepted here, with no comparison against a registered list.
            // OpenID Connect requires the provider to match it exactly against one of the client's
            // pre-registered redirection URIs and to refuse the request otherwise.
            if (clientSecret(req.getParameter("client_id")) == null || req.getParameter("redirect_uri") == null) {
                IdpStandIn.html(resp, 400, "Login failed", "<h1>Unknown client or missing redirect_uri</h1>");
            } else if (!"code".equals(req.getParameter("response_type"))) {
                redirect(resp, req.getParameter("redirect_uri"), "error=unsupported_response_type&error_description="
                        + IdpStandIn.enc("Only the code response type is supported"), req.getParameter("state"));
            } else {
                showForm(req, resp);
            }
        } else if (path.equals("/userinfo")) {
            userinfo(req, resp);
        } else {
            resp.sendError(404);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = String.valueOf(req.getPathInfo());
        if (path.equals("/authorize")) {
            login(req, resp);
        } else if (path.equals("/token")) {
            token(req, resp);
        } else {
            resp.sendError(404);
        }
    }

    private void showForm(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> hidden = new LinkedHashMap<>();
        // Only these five parameters are carried through the login form and stored with the code,
        // so a PKCE code_challenge is dropped and a code_verifier sent to the token endpoint is
        // never checked.
        for (String name : new String[]{"client_id", "redirect_uri", "state", "nonce", "scope"}) {
            hidden.put(name, req.getParameter(name));
        }
        IdpStandIn.loginForm(resp, issuer() + "/authorize", "Log in to " + req.getParameter("client_id"), null, hidden, false);
    }

    private void login(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String clientId = req.getParameter("client_id");
        String redirectUri = req.getParameter("redirect_uri");
        String state = req.getParameter("state");
        if (clientSecret(clientId) == null || redirectUri == null) {
            IdpStandIn.html(resp, 400, "Login failed", "<h1>Unknown client or missing redirect_uri</h1>");
            return;
        }
        if (req.getParameter("cancel") != null) {
            redirect(resp, redirectUri, "error=access_denied&error_description=" + IdpStandIn.enc("The user cancelled the login"), state);
            return;
        }
        JSONObject user = idp.authenticate(req.getParameter("username"), req.getParameter("password"));
        if (user == null) {
            redirect(resp, redirectUri, "error=access_denied&error_description=" + IdpStandIn.enc("Invalid username or password"), state);
            return;
        }
        String code = idp.newId();
        codes.put(code, new JSONObject()
                .put("clientId", clientId)
                .put("redirectUri", redirectUri)
                .put("user", user.getString("name"))
                .put("nonce", req.getParameter("nonce"))
                .put("scope", req.getParameter("scope"))
                .put("expires", System.currentTimeMillis() + CODE_LIFETIME_MILLIS));
        redirect(resp, redirectUri, "code=" + code, state);
    }

    private static void redirect(HttpServletResponse resp, String redirectUri, String query, String state) throws IOException {
        resp.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + query + (state == null ? "" : "&state=" + IdpStandIn.enc(state)));
    }

    private void token(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String clientId = req.getParameter("client_id");
        String secret = req.getParameter("client_secret");
        String authorization = req.getHeader("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            clientId = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
            secret = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : null;
        }
        String expectedSecret = clientSecret(clientId);
        if (expectedSecret == null || !expectedSecret.equals(secret)) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"oidc\"");
            error(resp, 401, "invalid_client", expectedSecret == null ? "Unknown client: " + clientId : "Invalid client secret");
            return;
        }
        if (!"authorization_code".equals(req.getParameter("grant_type"))) {
            error(resp, 400, "unsupported_grant_type", "Only the authorization_code grant is supported");
            return;
        }
        JSONObject grant = req.getParameter("code") == null ? null : codes.remove(req.getParameter("code"));
        // A token request without redirect_uri passes here even when the authorization request
        // carried one. OAuth 2.0 requires the parameter in that case and requires it to be
        // identical to the one sent to the authorization endpoint.
        if (grant == null || grant.getLong("expires") < System.currentTimeMillis() || !grant.getString("clientId").equals(clientId)
                || (req.getParameter("redirect_uri") != null && !req.getParameter("redirect_uri").equals(grant.getString("redirectUri")))) {
            error(resp, 400, "invalid_grant", "The authorization code is invalid, expired, already used or issued to another client or redirect_uri");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String accessToken = idp.newId();
        accessTokens.put(accessToken, new JSONObject().put("user", grant.getString("user")).put("expires", now + TOKEN_LIFETIME_SECONDS));
        JSONObject idClaims = new JSONObject()
                .put("iss", issuer())
                .put("sub", grant.getString("user"))
                .put("aud", clientId)
                .put("iat", now)
                .put("exp", now + TOKEN_LIFETIME_SECONDS)
                .put("preferred_username", grant.getString("user"));
        if (grant.has("nonce")) {
            idClaims.put("nonce", grant.getString("nonce"));
        }
        JSONObject answer = new JSONObject()
                .put("access_token", accessToken)
                .put("token_type", "Bearer")
                .put("expires_in", TOKEN_LIFETIME_SECONDS)
                .put("id_token", jwt(idClaims, expectedSecret));
        if (grant.has("scope")) {
            answer.put("scope", grant.getString("scope"));
        }
        resp.setHeader("Cache-Control", "no-store");
        IdpStandIn.json(resp, 200, answer);
    }

    private void userinfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String authorization = req.getHeader("Authorization");
        JSONObject token = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                ? accessTokens.get(authorization.substring(7).trim()) : null;
        JSONObject user = token == null || token.getLong("expires") < System.currentTimeMillis() / 1000 ? null : idp.user(token.getString("user"));
        if (user == null) {
            resp.setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            error(resp, 401, "invalid_token", "The access token is missing, unknown or expired");
            return;
        }
        JSONObject claims = new JSONObject();
        JSONObject attributes = user.optJSONObject("attributes");
        if (attributes != null) {
            attributes.keySet().forEach(key -> claims.put(key, attributes.get(key)));
        }
        claims.put("sub", user.getString("name"))
                .put("preferred_username", user.getString("name"))
                .put("name", user.optString("displayName", user.getString("name")))
                .put("groups", new JSONArray(IdpStandIn.groups(user)));
        if (user.has("email")) {
            claims.put("email", user.getString("email"));
        }
        IdpStandIn.json(resp, 200, claims);
    }

    private static void error(HttpServletResponse resp, int status, String error, String description) throws IOException {
        IdpStandIn.json(resp, status, new JSONObject().put("error", error).put("error_description", description));
    }

    private static String jwt(JSONObject claims, String secret) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return signed + "." + b64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
