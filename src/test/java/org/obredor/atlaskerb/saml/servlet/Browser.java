/*
 * A cookie-keeping HTTP client that walks through SAML logins the way a browser would. The public
 * fields always describe the last response: its URL, status, body and absolute Location. get and
 * post run go, which keeps sending requests until a page neither redirects nor posts itself.
 * redirect stops after one response, and submit posts the current page's form. action and
 * hiddenFields read body and url, so they work only after a request has filled them.
 */
package org.obredor.atlaskerb.saml.servlet;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

/** Keeps cookies; follows redirects and the forms that post themselves (the SAML POST binding). */
public final class Browser {
    /**
     * Captures the action of the first form tag, and only when it is in double quotes. The value
     * is still HTML-escaped until action unescapes it.
     */
    private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");
    /**
     * Matches only hidden inputs written with exactly this attribute order and quoting; any other
     * input is skipped.
     */
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"");
    /**
     * The CookieManager accepts every cookie, so sessions on both hosts survive between calls. The
     * client is built without a redirect policy, so go follows each hop itself.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
    public String url;
    public int status;
    public String body;
    public String location;

    public Browser get(String url) throws Exception {
        return go(url, null, true);
    }

    public Browser post(String url, Map<String, String> form) throws Exception {
        return go(url, form, true);
    }

    /** The redirect target of a GET, not followed. */
    public String redirect(String url) throws Exception {
        return go(url, null, false).location;
    }

    /** Submits the page's form: its hidden fields with the given ones. */
    public Browser submit(Map<String, String> fields) throws Exception {
        // Hidden fields go in first so that a given field with the same name replaces them.
        Map<String, String> form = hiddenFields();
        form.putAll(fields);
        // action() runs before post, while body is still the page holding the form.
        return post(action(), form);
    }

    private Browser go(String target, Map<String, String> form, boolean follow) throws Exception {
        while (true) {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target));
            if (form != null) {
                // The body is URL-encoded in UTF-8 and joined with "&", e.g. {user=a b} becomes
                // "user=a+b".
                request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.entrySet().stream()
                        .map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"))));
            }
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Because url is set on every hop, it names the final page once go returns.
            url = target;
            status = response.statusCode();
            body = response.body();
            location = response.headers().firstValue("Location").map(l -> URI.create(url).resolve(l).toString()).orElse(null);
            // A redirect is followed as a GET, so the form is dropped.
            if (follow && location != null) {
                target = location;
                form = null;
            } else if (follow && body.contains("document.forms[0].submit()")) {
                target = action();
                form = hiddenFields();
            } else {
                return this;
            }
        }
    }

    private String action() {
        Matcher matcher = FORM.matcher(body);
        if (!matcher.find()) {
            throw new IllegalStateException("No form on " + url + ": " + body);
        }
        // The action is unescaped before it is resolved, so "&amp;" in a query becomes "&".
        return URI.create(url).resolve(StringEscapeUtils.unescapeHtml4(matcher.group(1))).toString();
    }

    private Map<String, String> hiddenFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher matcher = HIDDEN.matcher(body);
        while (matcher.find()) {
            // When two inputs share a name, the later one wins.
            fields.put(StringEscapeUtils.unescapeHtml4(matcher.group(1)), StringEscapeUtils.unescapeHtml4(matcher.group(2)));
        }
        return fields;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
