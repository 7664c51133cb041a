// Stand-in for outside identity-provider servers (SAML IdP, OpenID Connect provider, Azure AD Graph API), for local runs and tests.
package idpstandin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Azure AD login (client-credential token for the data file's tenant, application id and secret)
 * and the Graph API parts the connector reads: users, groups, group members (users and groups) and
 * {@code $batch} of GET requests, with {@code $select}, {@code $filter=<property> eq <value>} and
 * {@code $top} paging through {@code @odata.nextLink} ({@code $skiptoken} is the offset; 100 a page by default).
 */
class GraphApi extends HttpServlet {

    private static final Pattern TOKEN_PATH = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token");
    private static final Pattern MEMBERS_PATH = Pattern.compile("/groups/([^/?]+)/members");
    /**
     * Graph accepts filters joined with and or or, and functions such as startswith. Here only a
     * single eq clause on a boolean or a quoted string matches, and anything else gets a 400.
     */
    private static final Pattern FILTER = Pattern.compile("\\s*(\\w+)\\s+eq\\s+(true|false|'([^']*)')\\s*");
    private static final int DEFAULT_PAGE_SIZE = 100;
    private static final int MAX_BATCH_SIZE = 20;
    private static final long TOKEN_LIFETIME_SECONDS = 3599;

    private final IdpStandIn idp;
    private final JSONObject azure;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> groups = new ArrayList<>();
    private final Map<String, List<JSONObject>> membersByGroupId = new HashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    GraphApi(IdpStandIn idp) {
        this.idp = idp;
        this.azure = idp.data.has("azure") ? idp.data.getJSONObject("azure") : new JSONObject();
        Map<String, List<String>> memberRefs = new LinkedHashMap<>();
        if (azure.has("users")) {
            for (Object user : azure.getJSONArray("users")) {
                // Items here always carry @odata.type, which Graph puts on items only in
                // collections that can mix types, such as group members.
                users.add(((JSONObject) user).put("@odata.type", "#microsoft.graph.user"));
            }
            for (Object entry : azure.optJSONArray("groups") == null ? new JSONArray() : azure.getJSONArray("groups")) {
                JSONObject group = ((JSONObject) entry).put("@odata.type", "#microsoft.graph.group");
                if (!group.has("id")) {
                    group.put("id", stableId("group:" + group.getString("displayName")));
                }
                JSONArray members = (JSONArray) group.remove("members");
                memberRefs.put(group.getString("id"), members == null ? List.of()
                        : members.toList().stream().map(String::valueOf).collect(Collectors.toList()));
                groups.add(group);
            }
        } else {
            Map<String, JSONObject> groupsByName = new LinkedHashMap<>();
            for (JSONObject hostUser : idp.users.values()) {
                String name = hostUser.getString("name");
                String displayName = hostUser.optString("displayName", name);
                int space = displayName.indexOf(' ');
                users.add(new JSONObject()
                        .put("@odata.type", "#microsoft.graph.user")
                        .put("userPrincipalName", name)
                        .put("onPremisesSamAccountName", name)
                        .put("mail", hostUser.opt("email"))
                        .put("displayName", displayName)
                        .put("givenName", space < 0 ? displayName : displayName.substring(0, space))
                        .put("surname", space < 0 ? "" : displayName.substring(space + 1))
                        .put("accountEnabled", hostUser.optBoolean("active", true))
                        .put("userType", "Member"));
                for (String groupName : IdpStandIn.groups(hostUser)) {
                    JSONObject group = groupsByName.computeIfAbsent(groupName, n -> new JSONObject()
                            .put("@odata.type", "#microsoft.graph.group")
                            .put("id", stableId("group:" + n))
                            .put("displayName", n)
                            .put("securityEnabled", true));
                    memberRefs.computeIfAbsent(group.getString("id"), id -> new ArrayList<>()).add(name);
                }
            }
            groups.addAll(groupsByName.values());
        }
        Map<String, JSONObject> byRef = new HashMap<>();
        for (JSONObject user : users) {
            if (!user.has("id")) {
                user.put("id", stableId("user:" + user.getString("userPrincipalName")));
            }
            byRef.put(user.getString("id"), user);
            byRef.putIfAbsent(user.optString("userPrincipalName"), user);
        }
        groups.forEach(group -> byRef.put(group.getString("id"), group));
        groups.forEach(group -> byRef.putIfAbsent(group.getString("displayName"), group));
        memberRefs.forEach((groupId, refs) -> membersByGroupId.put(groupId, refs.stream()
                .peek(ref -> {
                    if (!byRef.containsKey(ref)) {
                        System.err.println("Graph stand-in: member " + ref + " of group " + groupId + " is unknown; left out");
                    }
                })
                .filter(byRef::containsKey).map(byRef::get).collect(Collectors.toList())));
    }

    private static String stableId(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = path(req);
        if (!path.startsWith("/v1.0/")) {
            resp.sendError(404);
        } else if (authorized(req, resp)) {
            Answer answer = get(path.substring("/v1.0".length()), req.getQueryString());
            IdpStandIn.json(resp, answer.status, answer.body);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = path(req);
        Matcher token = TOKEN_PATH.matcher(path);
        if (token.matches()) {
            token(req, resp, token.group(1));
        } else if (!path.equals("/v1.0/$batch")) {
            resp.sendError(404);
        } else if (authorized(req, resp)) {
            batch(req, resp);
        }
    }

    private static String path(HttpServletRequest req) {
        return req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
    }

    /**
     * Azure's v2.0 endpoint also requires a scope parameter and accepts a certificate assertion in
     * place of a secret. Here scope is never read and only a secret is checked.
     */
    private void token(HttpServletRequest req, HttpServletResponse resp, String tenant) throws IOException {
        String clientId = req.getParameter("client_id");
        if (!tenant.equals(azure.optString("tenantId", null))) {
            tokenError(resp, 400, "invalid_request", "Tenant '" + tenant + "' not found.");
        } else if (!"client_credentials".equals(req.getParameter("grant_type"))) {
            tokenError(resp, 400, "unsupported_grant_type", "Only the client_credentials grant is supported.");
        } else if (clientId == null || !clientId.equals(azure.optString("applicationId", null))) {
            tokenError(resp, 400, "unauthorized_client", "Application with identifier '" + clientId + "' was not found in the directory '" + tenant + "'.");
        } else if (!azure.optString("applicationSecret").equals(req.getParameter("client_secret"))) {
            tokenError(resp, 401, "invalid_client", "Invalid client secret provided for application '" + clientId + "'.");
        } else {
            // Azure issues a signed JWT, whereas this token means something only as a key of the
            // tokens map.
            String accessToken = idp.newId();
            tokens.put(accessToken, System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS);
            IdpStandIn.json(resp, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", TOKEN_LIFETIME_SECONDS).put("access_token", accessToken));
        }
    }

    private static void tokenError(HttpServletResponse resp, int status, String error, String description) throws IOException {
        IdpStandIn.json(resp, status, new JSONObject().put("error", error).put("error_description", description));
    }

    private boolean authorized(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String authorization = req.getHeader("Authorization");
        Long expires = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? tokens.get(authorization.substring(7).trim()) : null;
        if (expires == null || expires < System.currentTimeMillis() / 1000) {
            Answer answer = error(401, "InvalidAuthenticationToken", authorization == null ? "Access token is empty." : "Access token is invalid or has expired.");
            IdpStandIn.json(resp, answer.status, answer.body);
            return false;
        }
        return true;
    }

    private void batch(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONArray requests;
        try {
            requests = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("requests");
        } catch (JSONException e) {
            Answer answer = error(400, "BadRequest", "Invalid batch request: " + e.getMessage());
            IdpStandIn.json(resp, answer.status, answer.body);
            return;
        }
        if (requests.length() > MAX_BATCH_SIZE) {
            Answer answer = error(400, "BadRequest", "A batch holds at most " + MAX_BATCH_SIZE + " requests.");
            IdpStandIn.json(resp, answer.status, answer.body);
            return;
        }
        JSONArray responses = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            // Relative to /v1.0, as Graph expects; a full URL (such as a next link) is taken too.
            String url = request.optString("url").replaceFirst("^https?://[^/]+", "").replaceFirst("^/v1\\.0/", "/");
            int query = url.indexOf('?');
            // Graph batches also carry POST, PATCH and DELETE requests and honour dependsOn. Here
            // only GET is served, and requests run in the order given with dependsOn ignored.
            Answer answer = !"GET".equalsIgnoreCase(request.optString("method"))
                    ? error(405, "MethodNotAllowed", "Only GET requests are served in a batch.")
                    : get(query < 0 ? url : url.substring(0, query), query < 0 ? null : url.substring(query + 1));
            responses.put(new JSONObject()
                    .put("id", request.opt("id"))
                    .put("status", answer.status)
                    .put("headers", new JSONObject().put("Content-Type", "application/json"))
                    .put("body", answer.body));
        }
        IdpStandIn.json(resp, 200, new JSONObject().put("responses", responses));
    }

    /** One GET below /v1.0: path and raw query. */
    private Answer get(String path, String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : rawQuery == null || rawQuery.isEmpty() ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        Matcher members = MEMBERS_PATH.matcher(path);
        try {
            if (path.equals("/users")) {
                return list(users, query, path);
            } else if (path.equals("/groups")) {
                return list(groups, query, path);
            } else if (members.matches()) {
                List<JSONObject> list = membersByGroupId.get(members.group(1));
                return list == null ? error(404, "Request_ResourceNotFound", "Resource '" + members.group(1) + "' does not exist.") : list(list, query, path);
            }
            return error(400, "BadRequest", "Unsupported request: " + path);
        } catch (NumberFormatException e) {
            return error(400, "BadRequest", "Invalid paging value: " + e.getMessage());
        }
    }

    private Answer list(List<JSONObject> items, Map<String, String> query, String path) {
        String filter = query.get("$filter");
        if (filter != null) {
            Matcher condition = FILTER.matcher(filter);
            if (!condition.matches()) {
                return error(400, "BadRequest", "Unsupported filter clause: " + filter);
            }
            Object wanted = condition.group(3) != null ? condition.group(3) : Boolean.valueOf(condition.group(2));
            items = items.stream().filter(item -> wanted.equals(item.opt(condition.group(1)))).collect(Collectors.toList());
        }
        // Graph refuses a $top above its maximum (999 for users), whereas here any positive $top
        // is served in full.
        int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : DEFAULT_PAGE_SIZE;
        // Graph's $skiptoken is opaque, so a client has to take it from the next link, whereas
        // here it is read as a plain item offset.
        int skip = query.containsKey("$skiptoken") ? Integer.parseInt(query.get("$skiptoken")) : 0;
        if (top <= 0 || skip < 0) {
            return error(400, "BadRequest", "Invalid paging value.");
        }
        String[] select = query.containsKey("$select") ? query.get("$select").split(",") : null;
        JSONArray value = new JSONArray();
        for (JSONObject item : items.subList(Math.min(skip, items.size()), Math.min(skip + top, items.size()))) {
            if (select == null) {
                value.put(item);
            } else {
                JSONObject selected = new JSONObject().put("@odata.type", item.get("@odata.type"));
                for (String property : select) {
                    // Graph refuses a $select that names a property the type does not have,
                    // whereas here any such name is answered with null.
                    selected.put(property.trim(), item.has(property.trim()) ? item.get(property.trim()) : JSONObject.NULL);
                }
                value.put(selected);
            }
        }
        JSONObject body = new JSONObject().put("value", value);
        if (skip + top < items.size()) {
            StringBuilder next = new StringBuilder(idp.baseUrl + "/v1.0" + path + "?");
            query.forEach((key, val) -> {
                if (!key.equals("$skiptoken")) {
                    next.append(key).append('=').append(IdpStandIn.enc(val).replace("+", "%20").replace("%2C", ",")).append('&');
                }
            });
            body.put("@odata.nextLink", next.append("$skiptoken=").append(skip + top).toString());
        }
        return new Answer(200, body);
    }

    private static Answer error(int status, String code, String message) {
        return new Answer(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }

    private static final class Answer {
        final int status;
        final JSONObject body;

        Answer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
