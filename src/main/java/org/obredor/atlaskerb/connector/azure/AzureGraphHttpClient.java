/*
 * Supplies the bearer token for every Graph request: authorize puts the header on the request
 * builder, and getAccessToken either returns the cached token or posts the client-credential form
 * through the inherited send. The token and its expiry time are the state kept between calls.
 */
package org.obredor.atlaskerb.connector.azure;

import com.atlassian.json.jsonorg.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.obredor.atlaskerb.connector.ConnectorHttpClient;

/**
 * Talks to the Microsoft Graph API as an application: a client-credential token from
 * {@code <login url>/<tenant>/oauth2/v2.0/token} is sent as bearer token, and fetched again a
 * minute before it expires.
 */
public class AzureGraphHttpClient extends ConnectorHttpClient {

    private static final String GRAPH_SCOPE = "https://graph.microsoft.com/.default";
    private static final long EXPIRY_MARGIN_SECONDS = 60;

    private final String tokenUrl;
    private final String applicationId;
    private final String clientSecret;

    private String accessToken;
    /**
     * Instant.MIN, with the null token, makes the first call fetch a token.
     */
    private Instant accessTokenExpires = Instant.MIN;

    public AzureGraphHttpClient(String loginBaseUrl, String tenantId, String applicationId, String clientSecret) {
        // The tenant id is encoded so that it stays a single path segment.
        this.tokenUrl = loginBaseUrl + "/" + encode(tenantId) + "/oauth2/v2.0/token";
        this.applicationId = applicationId;
        this.clientSecret = clientSecret;
    }

    @Override
    protected void authorize(HttpRequest.Builder request) throws InterruptedException {
        request.header("Authorization", "Bearer " + getAccessToken());
    }

    /**
     * Synchronized so that concurrent requests refresh the token only one at a time and read a
     * matching token and expiry.
     */
    private synchronized String getAccessToken() throws InterruptedException {
        if (accessToken == null || Instant.now().isAfter(accessTokenExpires)) {
            String form = "grant_type=client_credentials"
                    + "&client_id=" + encode(applicationId)
                    + "&client_secret=" + encode(clientSecret)
                    + "&scope=" + encode(GRAPH_SCOPE);
            HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form))
                    .build();
            JSONObject json = send(request).getAsJSONObject();
            accessToken = json.getString("access_token");
            // Going through String.valueOf parses expires_in whether it arrives as a number or a
            // string. For example, 3599 gives an expiry 3539 seconds from now.
            long expiresIn = Long.parseLong(String.valueOf(json.get("expires_in")));
            accessTokenExpires = Instant.now().plusSeconds(expiresIn - EXPIRY_MARGIN_SECONDS);
        }
        return accessToken;
    }

    private static String encode(String s) {
        // URLEncoder writes spaces as "+", and they become %20 here.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
