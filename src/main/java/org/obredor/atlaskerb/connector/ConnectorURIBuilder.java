package org.obredor.atlaskerb.connector;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds a request URL from a base URL and query parameters. Names and values are
 * percent-encoded, spaces as %20; "$" and "," stay as they are, as OData query options use them.
 */
public class ConnectorURIBuilder {

    private final StringBuilder url;

    private ConnectorURIBuilder(String baseUrl) {
        this.url = new StringBuilder(baseUrl);
    }

    public static ConnectorURIBuilder builder(String baseUrl) {
        return new ConnectorURIBuilder(baseUrl);
    }

    public ConnectorURIBuilder queryParam(String name, String value) {
        url.append(url.indexOf("?") >= 0 ? '&' : '?').append(encode(name)).append('=').append(encode(value));
        return this;
    }

    /**
     * @param relative true gives only the path and query, without scheme and host (as a $batch
     *                 request names its URL)
     */
    public String toString(boolean relative) {
        if (!relative) {
            return url.toString();
        }
        URI uri = URI.create(url.toString());
        return uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery();
    }

    @Override
    public String toString() {
        return toString(false);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8)
                .replace("+", "%20")
                .replace("%24", "$")
                .replace("%2C", ",");
    }
}
