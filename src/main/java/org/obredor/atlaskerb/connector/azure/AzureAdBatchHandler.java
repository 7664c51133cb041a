package org.obredor.atlaskerb.connector.azure;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends registered Graph GET requests through {@code /v1.0/$batch}, at most 20 per batch. The
 * pages of one request are followed through {@code @odata.nextLink} (in later batches) and their
 * values joined, so that each successful request reaches {@link #onSuccess} once, with all its
 * values, under the name it was registered with. A failed answer goes to {@link #onError} instead.
 */
public abstract class AzureAdBatchHandler {

    private static final int MAX_BATCH_SIZE = 20;
    private static final String VERSION_PATH = "/v1.0";

    private final String batchUrl;
    private final AzureGraphHttpClient client;
    private final Deque<Request> pending = new ArrayDeque<>();
    private final Map<String, JSONArray> valuesByName = new HashMap<>();

    private static class Request {
        final String name;
        final String url;

        Request(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    public AzureAdBatchHandler(String graphBaseUrl, AzureGraphHttpClient client) {
        this.batchUrl = graphBaseUrl + VERSION_PATH + "/$batch";
        this.client = client;
    }

    public abstract void onSuccess(String name, JSONArray values);

    public abstract void onError(String requestReference, int status, JSONObject responseBody);

    /**
     * @param url relative to the API version, e.g. {@code /groups/<id>/members}
     */
    public void registerRequest(String name, String url) {
        pending.add(new Request(name, url));
    }

    public void run() throws InterruptedException {
        while (!pending.isEmpty()) {
            List<Request> batch = new ArrayList<>();
            JSONArray requests = new JSONArray();
            while (!pending.isEmpty() && batch.size() < MAX_BATCH_SIZE) {
                Request request = pending.poll();
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("id", String.valueOf(batch.size()));
                jsonRequest.put("method", "GET");
                jsonRequest.put("url", request.url);
                requests.put(jsonRequest);
                batch.add(request);
            }
            JSONObject body = new JSONObject();
            body.put("requests", requests);

            JSONArray responses = (JSONArray) client.httpPost(batchUrl, body).getAsJSONObject().get("responses");
            for (int i = 0; i < responses.length(); i++) {
                JSONObject response = (JSONObject) responses.get(i);
                String name = batch.get(Integer.parseInt(response.getString("id"))).name;
                int status = response.getInt("status");
                JSONObject responseBody = response.isNull("body") ? null : (JSONObject) response.get("body");
                if (status / 100 != 2 || responseBody == null) {
                    valuesByName.remove(name);
                    onError(name, status, responseBody);
                    continue;
                }
                JSONArray values = valuesByName.computeIfAbsent(name, n -> new JSONArray());
                JSONArray page = (JSONArray) responseBody.get("value");
                for (int j = 0; j < page.length(); j++) {
                    values.put(page.get(j));
                }
                if (responseBody.isNull("@odata.nextLink")) {
                    onSuccess(name, valuesByName.remove(name));
                } else {
                    pending.add(new Request(name, relativeToVersion(responseBody.getString("@odata.nextLink"))));
                }
            }
        }
    }

    /**
     * A next link is a full URL such as {@code https://graph.microsoft.com/v1.0/groups/x/members?$skiptoken=y};
     * a batch request names it as {@code /groups/x/members?$skiptoken=y}.
     */
    private static String relativeToVersion(String nextLink) {
        URI uri = URI.create(nextLink);
        String path = uri.getRawPath();
        int version = path.indexOf(VERSION_PATH + "/");
        if (version >= 0) {
            path = path.substring(version + VERSION_PATH.length());
        }
        return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
    }
}
