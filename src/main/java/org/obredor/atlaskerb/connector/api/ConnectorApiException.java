package org.obredor.atlaskerb.connector.api;

import com.atlassian.json.jsonorg.JSONObject;

/**
 * A failed call to the remote directory. The status is the HTTP status (0 when no answer came),
 * and the response body is the remote's JSON answer, if any. The message carries both.
 */
public class ConnectorApiException extends RuntimeException {

    private final int status;
    private final JSONObject responseBody;

    public ConnectorApiException(int status, String message, JSONObject responseBody) {
        super(message + " (HTTP status " + status + ")" + (responseBody == null ? "" : ": " + responseBody));
        this.status = status;
        this.responseBody = responseBody;
    }

    public ConnectorApiException(String message, Throwable cause) {
        super(message + ": " + cause.getMessage(), cause);
        this.status = 0;
        this.responseBody = null;
    }

    public int getStatus() {
        return status;
    }

    public JSONObject getResponseBody() {
        return responseBody;
    }
}
