/*
 * Sends JSON requests to a connector's remote directory. httpGet and httpPost build the request
 * with JSON headers and the timeout, then let the subclass's authorize add credentials. send runs
 * the request through the one HttpClient held by this instance and turns transport errors and
 * non-2xx answers into ConnectorApiException. An InterruptedException is never caught and passes
 * to the caller.
 */
package org.obredor.atlaskerb.connector;

import com.atlassian.json.jsonorg.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.obredor.atlaskerb.connector.api.ConnectorApiException;

/**
 * JSON over HTTP to a connector's remote directory. Each request is authorized by the subclass.
 * An answer outside 2xx, or no answer at all, is thrown as {@link ConnectorApiException}.
 */
public abstract class ConnectorHttpClient {

    /**
     * Used both as the connect timeout and as the limit for each whole request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    /**
     * One HTTP/1.1 client per instance, reused by every call.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(TIMEOUT).build();

    public static class Response {
        private final int status;
        private final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
        }

        public JSONObject getAsJSONObject() {
            // Parses on each call and throws when the body is no JSON object.
            return new JSONObject(body);
        }
    }

    /**
     * Adds the credentials to a request to the remote directory.
     */
    protected abstract void authorize(HttpRequest.Builder request) throws InterruptedException;

    public Response httpGet(String url) throws InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("Accept", "application/json")
                .GET();
        // Runs after the method and headers are set and before build(), so authorize can still add
        // headers.
        authorize(request);
        return send(request.build());
    }

    public Response httpPost(String url, JSONObject body) throws InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        authorize(request);
        return send(request.build());
    }

    protected Response send(HttpRequest request) throws InterruptedException {
        String what = request.method() + " " + request.uri();
        HttpResponse<String> httpResponse;
        try {
            // Blocks until the whole body is read. An IOException, including a timeout, becomes an
            // exception with status 0.
            httpResponse = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new ConnectorApiException(what + " failed", e);
        }
        Response response = new Response(httpResponse.statusCode(), httpResponse.body());
        // Integer division: 204/100 is 2 and passes, while 302/100 is 3 and 404/100 is 4, so both
        // throw.
        if (response.getStatus() / 100 != 2) {
            JSONObject errorBody = null;
            try {
                errorBody = response.getAsJSONObject();
            } catch (RuntimeException e) {
                // not JSON: the text goes into the message instead
            }
            // Raw text is added only when the body is not JSON and not blank. For example, a 502
            // with "Bad gateway" gives "GET <uri> failed: Bad gateway (HTTP status 502)".
            String text = errorBody == null && response.getBody() != null && !response.getBody().isBlank() ? ": " + response.getBody() : "";
            throw new ConnectorApiException(response.getStatus(), what + " failed" + text, errorBody);
        }
        return response;
    }
}
