package org.obredor.atlaskerb.connector.api;

import com.atlassian.json.jsonorg.JSONObject;

/**
 * A failed call to the remote directory. The status is the HTTP status (0 when no answer came);
 * the message carries it and the remote's JSON answer, if any.
 */
public class ConnectorApiException extends RuntimeException {

    private final int status;

    public ConnectorApiException(int status, String message, JSONObject responseBody) {
        super(message + " (HTTP status " + status + ")" + (responseBody == null ? "" : ": " + responseBody));
        this.status = status;
    }

    public ConnectorApiException(String message, Throwable cause) {
        super(message + ": " + cause.getMessage(), cause);
        this.status = 0;
    }

    public int getStatus() {
        return status;
    }
}
