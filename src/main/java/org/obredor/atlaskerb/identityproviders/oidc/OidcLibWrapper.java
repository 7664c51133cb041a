package org.obredor.atlaskerb.identityproviders.oidc;

import com.kantegasso.oidc.OidcData;
import com.kantegasso.oidc.OidcStringLiterals;

import io.vavr.collection.LinkedHashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * The OpenID Connect authorization code flow, step by step on OidcData: create it from the
 * provider's settings, discover the provider, build the authorization URL, and resume after the
 * callback (code for tokens, then the userinfo profile). Every step gives either the next OidcData
 * or a message saying why it failed, with the provider's own message where it sent one.
 */
@Component
public class OidcLibWrapper {
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final SecureRandom secureRandom = new SecureRandom();

    @Inject
    public OidcLibWrapper() {
    }

    /**
     * Null values are left out, arrays become lists of strings and any other value its text (an
     * enum its name). A discovery URL that is given must be an absolute http(s) URL.
     */
    public Either<String, OidcData> createOidcData(io.vavr.collection.Map<String, ?> values) {
        OidcData data = OidcData.empty();
        for (io.vavr.Tuple2<String, ?> entry : values) {
            data = data.with(entry._1, asValue(entry._2));
        }
        final Option<String> discoveryUrl = data.get(OidcStringLiterals.DISCOVERY_URL).filter(StringUtils::isNotBlank);
        if (discoveryUrl.isDefined() && !isHttpUrl(discoveryUrl.get())) {
            return Either.left("Invalid discovery URL: " + discoveryUrl.get());
        }
        return Either.right(data);
    }

    private static Object asValue(Object value) {
        if (value instanceof Object[]) {
            return List.of((Object[]) value).map(String::valueOf);
        }
        return value == null ? null : value.toString();
    }

    private static boolean isHttpUrl(String url) {
        return Try.of(() -> URI.create(url))
                .map(uri -> uri.isAbsolute() && StringUtils.equalsAnyIgnoreCase(uri.getScheme(), "http", "https") && uri.getHost() != null)
                .getOrElse(false);
    }

    /**
     * Fetches the discovery document and keeps it with its issuer, endpoints and supported scopes.
     * When the allow list holds issuers, the document's issuer must be one of them.
     */
    public Either<String, OidcData> discover(OidcData data) {
        final Option<String> discoveryUrl = data.get(OidcStringLiterals.DISCOVERY_URL).filter(StringUtils::isNotBlank);
        if (discoveryUrl.isEmpty()) {
            return Either.left("No discovery URL configured");
        }
        return getJson(HttpRequest.newBuilder(URI.create(discoveryUrl.get())), "Discovery")
                .flatMap(discovery -> {
                    for (String key : new String[]{OidcStringLiterals.ISSUER, OidcStringLiterals.AUTHORIZATION_ENDPOINT, OidcStringLiterals.TOKEN_ENDPOINT}) {
                        if (StringUtils.isBlank(discovery.optString(key))) {
                            return Either.left("Discovery document from " + discoveryUrl.get() + " has no " + key);
                        }
                    }
                    final String issuer = discovery.getString(OidcStringLiterals.ISSUER);
                    final List<String> allowList = data.getList(OidcStringLiterals.ISSUER_ALLOWLIST).filter(StringUtils::isNotBlank);
                    if (!allowList.isEmpty() && !allowList.contains(issuer)) {
                        return Either.left("Issuer " + issuer + " is not in the issuer allow list");
                    }
                    final JSONArray scopes = Option.of(discovery.optJSONArray(OidcStringLiterals.SCOPES_SUPPORTED)).getOrElse(JSONArray::new);
                    return Either.right(data
                            .with(OidcStringLiterals.DISCOVERY, discovery)
                            .with(OidcStringLiterals.ISSUER, issuer)
                            .with(OidcStringLiterals.AUTHORIZATION_ENDPOINT, discovery.getString(OidcStringLiterals.AUTHORIZATION_ENDPOINT))
                            .with(OidcStringLiterals.TOKEN_ENDPOINT, discovery.getString(OidcStringLiterals.TOKEN_ENDPOINT))
                            .with(OidcStringLiterals.USERINFO_ENDPOINT, StringUtils.trimToNull(discovery.optString(OidcStringLiterals.USERINFO_ENDPOINT)))
                            .with(OidcStringLiterals.SCOPES_SUPPORTED, List.ofAll(scopes.toList()).map(String::valueOf)));
                });
    }

    /**
     * Draws a fresh state and nonce and builds the URL that sends the user to the provider: code
     * flow with the client id, callback URL, scopes ("openid" when none are set), state and nonce,
     * plus the login hint and prompt when given.
     */
    public Either<String, OidcData> authorize(OidcData data, String loginHint, String prompt) {
        final Option<String> endpoint = data.get(OidcStringLiterals.AUTHORIZATION_ENDPOINT);
        final Option<String> clientId = data.get(OidcStringLiterals.CLIENT_ID).filter(StringUtils::isNotBlank);
        final Option<String> redirectUri = data.get(OidcStringLiterals.REDIRECT_URI);
        if (endpoint.isEmpty() || clientId.isEmpty() || redirectUri.isEmpty()) {
            return Either.left("An authorization request needs the authorization endpoint, client id and callback URL");
        }
        final String state = randomToken();
        final String nonce = randomToken();
        final String scope = data.get(OidcStringLiterals.SCOPE).filter(StringUtils::isNotBlank).getOrElse("openid");
        LinkedHashMap<String, String> parameters = LinkedHashMap.of(
                "response_type", "code",
                OidcStringLiterals.CLIENT_ID, clientId.get(),
                OidcStringLiterals.REDIRECT_URI, redirectUri.get(),
                OidcStringLiterals.SCOPE, scope,
                OidcStringLiterals.STATE, state,
                OidcStringLiterals.NONCE, nonce);
        if (StringUtils.isNotBlank(loginHint)) {
            parameters = parameters.put(OidcStringLiterals.LOGIN_HINT, loginHint);
        }
        if (StringUtils.isNotBlank(prompt)) {
            parameters = parameters.put(OidcStringLiterals.PROMPT, prompt);
        }
        final String url = endpoint.get() + (endpoint.get().contains("?") ? "&" : "?") + formEncode(parameters);
        return Either.right(data
                .with(OidcStringLiterals.STATE, state)
                .with(OidcStringLiterals.NONCE, nonce)
                .with(OidcStringLiterals.AUTHORIZATION_URL, url));
    }

    /**
     * Exchanges the code at the token endpoint, authenticated with the client secret (HTTP Basic),
     * then fetches the userinfo endpoint with the access token. The profile is the userinfo claims
     * plus the raw ID token under "id_token".
     */
    public Either<String, OidcData> resume(OidcData data, String state, String code) {
        if (!data.get(OidcStringLiterals.STATE).contains(state)) {
            return Either.left("State does not match the started login");
        }
        final Option<String> tokenEndpoint = data.get(OidcStringLiterals.TOKEN_ENDPOINT);
        final Option<String> userinfoEndpoint = data.get(OidcStringLiterals.USERINFO_ENDPOINT);
        if (tokenEndpoint.isEmpty() || userinfoEndpoint.isEmpty()) {
            return Either.left("The provider has no token or userinfo endpoint");
        }
        final String clientId = data.get(OidcStringLiterals.CLIENT_ID).getOrElse("");
        final String clientSecret = data.get(OidcStringLiterals.CLIENT_SECRET).getOrElse("");
        final LinkedHashMap<String, String> form = LinkedHashMap.of(
                "grant_type", "authorization_code",
                OidcStringLiterals.CODE, code,
                OidcStringLiterals.REDIRECT_URI, data.get(OidcStringLiterals.REDIRECT_URI).getOrElse(""),
                OidcStringLiterals.CLIENT_ID, clientId);
        final String credentials = urlEncode(clientId) + ":" + urlEncode(clientSecret);
        final HttpRequest.Builder tokenRequest = HttpRequest.newBuilder(URI.create(tokenEndpoint.get()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString(formEncode(form)));
        return getJson(tokenRequest, "Token request")
                .flatMap(tokens -> {
                    final String accessToken = tokens.optString(OidcStringLiterals.ACCESS_TOKEN);
                    final String idToken = tokens.optString(OidcStringLiterals.ID_TOKEN);
                    if (StringUtils.isBlank(accessToken) || StringUtils.isBlank(idToken)) {
                        return Either.left("Token response holds no access token or ID token");
                    }
                    return getJson(HttpRequest.newBuilder(URI.create(userinfoEndpoint.get())).header("Authorization", "Bearer " + accessToken), "Userinfo request")
                            .map(profile -> data
                                    .with(OidcStringLiterals.CODE, code)
                                    .with(OidcStringLiterals.ACCESS_TOKEN, accessToken)
                                    .with(OidcStringLiterals.ID_TOKEN, idToken)
                                    .with(OidcStringLiterals.PROFILE, profile.put(OidcStringLiterals.ID_TOKEN, idToken)));
                });
    }

    /**
     * Sends the request and reads a JSON object from the answer. An error status gives the
     * provider's error and error_description when it sent them, else the status and body.
     */
    private Either<String, JSONObject> getJson(HttpRequest.Builder request, String what) {
        return Try.of(() -> httpClient.send(request.timeout(TIMEOUT).header("Accept", "application/json").build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)))
                .toEither()
                .mapLeft(t -> what + " failed: " + Option.of(t.getMessage()).getOrElse(t.getClass().getSimpleName()))
                .flatMap(response -> {
                    final Try<JSONObject> json = Try.of(() -> new JSONObject(response.body()));
                    if (response.statusCode() >= 400 || json.map(it -> it.has("error")).getOrElse(false)) {
                        return Either.left(what + " failed with HTTP " + response.statusCode() + ": " + json
                                .filter(it -> it.has("error"))
                                .map(it -> it.optString("error") + (it.has("error_description") ? ": " + it.optString("error_description") : ""))
                                .getOrElse(response.body()));
                    }
                    return json.toEither().mapLeft(t -> what + " did not answer with a JSON object");
                });
    }

    private String randomToken() {
        final byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String formEncode(LinkedHashMap<String, String> parameters) {
        return parameters.map(p -> urlEncode(p._1) + "=" + urlEncode(p._2)).mkString("&");
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
