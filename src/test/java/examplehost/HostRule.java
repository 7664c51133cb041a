package examplehost;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The example host for a test: home directory in a temporary folder, data file written from a
 * JSON string (single quotes allowed), started on a free port, stopped afterwards (a test that
 * builds its own host calls {@link #before} and {@link #after}). Files given with {@link #withFile}
 * or {@link #withProvider} are written to the home directory before the first start.
 * Browsers ({@link #browser}, {@link #login}) keep their cookies and follow no redirects.
 */
public class HostRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private final String product;
    private final String data;
    private final Map<String, String> files = new LinkedHashMap<>();
    private File home;
    private ExampleHost host;
    private Consumer<AnnotationConfigApplicationContext> customizer;

    public HostRule(String product, String data) {
        this.product = product;
        this.data = data;
    }

    /** provider.xml of the provider with this id, written before the host starts. */
    public HostRule withProvider(String id, String xml) {
        return withFile("saml/providers/" + id + "/provider.xml", xml);
    }

    /** A file of the home directory (path relative to it), written before the host starts. */
    public HostRule withFile(String path, String text) {
        files.put(path, text);
        return this;
    }

    /** The ExampleHost.start customizer, for example a {@link TestAppStore}'s register. */
    public HostRule withCustomizer(Consumer<AnnotationConfigApplicationContext> customizer) {
        this.customizer = customizer;
        return this;
    }

    @Override
    public void before() throws Throwable {
        folder.create();
        home = folder.newFolder("home");
        File dataFile = folder.newFile("data.json");
        Files.writeString(dataFile.toPath(), data);
        for (Map.Entry<String, String> file : files.entrySet()) {
            File target = new File(home, file.getKey());
            Files.createDirectories(target.getParentFile().toPath());
            Files.writeString(target.toPath(), file.getValue(), StandardCharsets.UTF_8);
        }
        host = ExampleHost.start(product, home, 0, dataFile, customizer);
    }

    @Override
    public void after() {
        try {
            host.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            folder.delete();
        }
    }

    /** Stops the host and starts a new one on the same home directory and data: every component is built afresh. */
    public void restart() throws Exception {
        host.stop();
        host = ExampleHost.start(product, home, 0, new File(folder.getRoot(), "data.json"), customizer);
    }

    public <T> T bean(Class<T> type) {
        return host.getContext().getBean(type);
    }

    public ExampleHost host() {
        return host;
    }

    public File home() {
        return home;
    }

    public static HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /** The product's login form posts here: Jira /login.jsp, Confluence /dologin.action. */
    public String loginAction() {
        return product.equalsIgnoreCase("jira") ? "/login.jsp" : "/dologin.action";
    }

    /** A browser logged in through the product's login form. */
    public HttpClient login(String username, String password) throws Exception {
        HttpClient browser = browser();
        HttpResponse<String> response = post(browser, loginAction(), "os_username", username, "os_password", password);
        if (response.statusCode() != 302) {
            throw new IllegalStateException("Login of " + username + " failed: " + response.body());
        }
        return browser;
    }

    /** A path on this host as a URL; a URL stays as it is. */
    public String url(String path) {
        return path.startsWith("http") ? path : "http://localhost:" + host.getPort() + path;
    }

    public HttpResponse<String> get(HttpClient browser, String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url(path))).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts name, value, name, value, ... as a form (application/x-www-form-urlencoded). */
    public HttpResponse<String> post(HttpClient browser, String path, String... fields) throws Exception {
        StringJoiner body = new StringJoiner("&");
        for (int i = 0; i < fields.length; i += 2) {
            body.add(URLEncoder.encode(fields[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return send(browser, path, "application/x-www-form-urlencoded", body.toString());
    }

    /** Posts name, value, name, value, ... as multipart/form-data. */
    public HttpResponse<String> postMultipart(HttpClient browser, String path, String... fields) throws Exception {
        String boundary = UUID.randomUUID().toString();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i])
                    .append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        return send(browser, path, "multipart/form-data; boundary=" + boundary, body.append("--").append(boundary).append("--\r\n").toString());
    }

    /** The redirect target of the response. */
    public static String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").orElseThrow(() -> new AssertionError("No redirect: " + response.statusCode()));
    }

    /** Posts the page's form: its hidden fields, then name, value, ... (which win); follows nothing. */
    public HttpResponse<String> submit(HttpClient browser, HttpResponse<String> page, String... fields) throws Exception {
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page.body());
        if (!action.find()) {
            throw new AssertionError("No form on " + page.uri() + ": " + page.body());
        }
        Map<String, String> form = new LinkedHashMap<>();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page.body());
        while (hidden.find()) {
            form.put(hidden.group(1), StringEscapeUtils.unescapeHtml4(hidden.group(2)));
        }
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        String[] all = form.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
        return post(browser, page.uri().resolve(StringEscapeUtils.unescapeHtml4(action.group(1))).toString(), all);
    }

    private HttpResponse<String> send(HttpClient browser, String path, String contentType, String body) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url(path))).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
