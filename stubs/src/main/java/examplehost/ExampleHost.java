// Stand-in for the host (example host): Jira or Confluence loading the plug-in - Spring wiring of its
// components with the host services, its servlets and servlet filters from the descriptor, and the
// product's own login page.
package examplehost;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.sal.api.component.ComponentLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Usage: {@code ExampleHost jira|confluence <home directory> <port> <data file>} (port 0 picks a free
 * port); listens on 127.0.0.1. The plug-in descriptor {@code atlassian-plugin.xml} is read from the
 * class path: each {@code <servlet>} is served under {@code /plugins/servlet} where one of its
 * url-patterns ({@code *} matches any characters; a trailing {@code /*} also matches the bare
 * prefix) matches the path info; each {@code <servlet-filter>} stands in front of the paths its
 * url-patterns match, in descriptor order, for its {@code <dispatcher>}s (REQUEST if none).
 */
public class ExampleHost {
    private static final Logger log = LoggerFactory.getLogger(ExampleHost.class);
    private static final String DESCRIPTOR = "atlassian-plugin.xml";
    private static final String PLUGIN_PACKAGE = "org.obredor.atlaskerb";

    private final Server server;
    private final AnnotationConfigApplicationContext context;
    private final int port;

    private ExampleHost(Server server, AnnotationConfigApplicationContext context, int port) {
        this.server = server;
        this.context = context;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("Usage: ExampleHost jira|confluence <home directory> <port> <data file>");
            System.exit(2);
        }
        ExampleHost host = start(args[0], new File(args[1]), Integer.parseInt(args[2]), new File(args[3]), null);
        System.out.println("ExampleHost (" + args[0] + ") listening on http://localhost:" + host.getPort());
        host.server.join();
    }

    /**
     * Starts the host. The customizer (may be null) gets the Spring context after the host services
     * are registered and before it is refreshed; a bean it adds in place of a host service (for
     * example a PluginLicenseManager with a paid licence) must be marked primary.
     */
    public static ExampleHost start(String product, File homeDirectory, int port, File dataFile,
                                    Consumer<AnnotationConfigApplicationContext> customizer) throws Exception {
        String productName = product.toLowerCase(Locale.ROOT);
        Files.createDirectories(homeDirectory.toPath());
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        connector.open();
        int localPort = connector.getLocalPort();

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        try {
            HostApplicationProperties applicationProperties = new HostApplicationProperties(productName, homeDirectory, localPort);
            UserStore userStore = new UserStore(dataFile);
            HostUsers hostUsers = new HostUsers(userStore, applicationProperties);
            register(context, applicationProperties, userStore, hostUsers, new FilePluginSettingsFactory(homeDirectory),
                    new VelocityTemplateRenderer(), new HostServices.LoggingEventPublisher(), new HostServices.DirectTransactionTemplate(),
                    new HostServices.MemoryCacheManager(), new HostServices.UnpaidAppStore());
            if (productName.equals("confluence")) {
                register(context, new ConfluenceUsers(userStore));
            }
            context.registerBean(HostScheduler.class);
            context.scan(PLUGIN_PACKAGE);
            if (customizer != null) {
                customizer.accept(context);
            }
            ComponentLocator.setLookup(type -> context.isActive() ? context.getBeanProvider(type).getIfUnique() : null);
            context.refresh();

            List<Module> modules = readDescriptor();
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
            handler.setContextPath("/");
            Map<Module, Servlet> servlets = new LinkedHashMap<>();
            for (Module module : modules) {
                Object instance = context.getAutowireCapableBeanFactory().createBean(Class.forName(module.className));
                if (module.filter) {
                    // Filters are chained in descriptor order for the dispatchers they name.
                    // Atlassian's plugin framework also orders servlet filters by their location
                    // and weight attributes, but those are not read here, so a filter meant to run
                    // before login simply runs wherever the descriptor lists it.
                    handler.addFilter(new FilterHolder(new PluginFilter(module, (Filter) instance)), "/*", module.dispatchers);
                } else {
                    servlets.put(module, (Servlet) instance);
                }
            }
            ServletHolder pluginServlets = new ServletHolder(new PluginServlets(servlets));
            pluginServlets.setInitOrder(0);
            handler.addServlet(pluginServlets, "/plugins/servlet/*");
            ProductPages pages = new ProductPages(applicationProperties.getDisplayName(), userStore);
            ServletHolder productPages = new ServletHolder(pages);
            handler.addServlet(productPages, "/");
            for (String path : pages.loginPaths) {
                handler.addServlet(productPages, path);
            }
            server.setHandler(handler);
            server.start();
            log.info("Example host ({}) started on port {} with {} servlets and {} servlet filters", productName, localPort, servlets.size(), modules.size() - servlets.size());
            return new ExampleHost(server, context, localPort);
        } catch (Exception | Error e) {
            server.stop();
            connector.close();
            context.close();
            throw e;
        }
    }

    private static void register(AnnotationConfigApplicationContext context, Object... services) {
        for (Object service : services) {
            String name = service.getClass().getSimpleName();
            context.getBeanFactory().registerSingleton(Character.toLowerCase(name.charAt(0)) + name.substring(1), service);
        }
    }

    public int getPort() {
        return port;
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    public void stop() throws Exception {
        try {
            server.stop();
        } finally {
            context.close();
        }
    }

    private static List<Module> readDescriptor() throws Exception {
        Element root;
        try (InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(DESCRIPTOR)) {
            if (in == null) {
                throw new IllegalStateException("No " + DESCRIPTOR + " on the class path");
            }
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        List<Module> modules = new ArrayList<>();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element element = (Element) children.item(i);
                if (element.getTagName().equals("servlet") || element.getTagName().equals("servlet-filter")) {
                    modules.add(new Module(element));
                }
            }
        }
        return modules;
    }

    private static List<String> texts(Element element, String tag) {
        List<String> result = new ArrayList<>();
        NodeList nodes = element.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i).getTextContent().trim());
        }
        return result;
    }

    /** A servlet or servlet filter of the descriptor. */
    private static final class Module {
        final boolean filter;
        final String key;
        final String className;
        final List<Pattern> patterns = new ArrayList<>();
        final EnumSet<DispatcherType> dispatchers = EnumSet.noneOf(DispatcherType.class);

        Module(Element element) {
            filter = element.getTagName().equals("servlet-filter");
            key = element.getAttribute("key");
            className = element.getAttribute("class");
            texts(element, "url-pattern").forEach(p -> patterns.add(Pattern.compile(regex(p))));
            texts(element, "dispatcher").forEach(d -> dispatchers.add(DispatcherType.valueOf(d)));
            if (dispatchers.isEmpty()) {
                dispatchers.add(DispatcherType.REQUEST);
            }
        }

        private static String regex(String urlPattern) {
            if (urlPattern.endsWith("/*")) {
                return regex(urlPattern.substring(0, urlPattern.length() - 2)) + "(/.*)?";
            }
            StringBuilder regex = new StringBuilder();
            String[] parts = urlPattern.split("\\*", -1);
            for (int i = 0; i < parts.length; i++) {
                regex.append(i > 0 ? ".*" : "").append(parts[i].isEmpty() ? "" : Pattern.quote(parts[i]));
            }
            return regex.toString();
        }

        boolean matches(String path) {
            return patterns.stream().anyMatch(p -> p.matcher(path).matches());
        }

        /** The module's configuration (it has no init parameters), as ServletConfig and FilterConfig. */
        Config config(ServletContext servletContext) {
            return new Config() {
                @Override
                public String getServletName() {
                    return key;
                }

                @Override
                public String getFilterName() {
                    return key;
                }

                @Override
                public ServletContext getServletContext() {
                    return servletContext;
                }

                @Override
                public String getInitParameter(String name) {
                    // The plugin framework passes init-param elements from the descriptor to
                    // servlets and filters, but this config does not read them, so every init
                    // parameter lookup gives null.
                    return null;
                }

                @Override
                public Enumeration<String> getInitParameterNames() {
                    return Collections.emptyEnumeration();
                }
            };
        }
    }

    private interface Config extends ServletConfig, FilterConfig {
    }

    /** A plug-in filter, applied where its url-patterns match the path within the context. */
    private static final class PluginFilter implements Filter {
        private final Module module;
        private final Filter filter;

        PluginFilter(Module module, Filter filter) {
            this.module = module;
            this.filter = filter;
        }

        @Override
        public void init(FilterConfig filterConfig) throws ServletException {
            filter.init(module.config(filterConfig.getServletContext()));
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            if (module.matches(req.getRequestURI().substring(req.getContextPath().length()))) {
                filter.doFilter(request, response, chain);
            } else {
                chain.doFilter(request, response);
            }
        }

        @Override
        public void destroy() {
            filter.destroy();
        }
    }

    /** {@code /plugins/servlet/*}: hands each request to the first plug-in servlet whose url-pattern matches the path info. */
    private static final class PluginServlets extends HttpServlet {
        private final Map<Module, Servlet> servlets;

        PluginServlets(Map<Module, Servlet> servlets) {
            this.servlets = servlets;
        }

        @Override
        public void init() throws ServletException {
            for (Map.Entry<Module, Servlet> servlet : servlets.entrySet()) {
                servlet.getValue().init(servlet.getKey().config(getServletContext()));
            }
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String path = req.getPathInfo() == null ? "" : req.getPathInfo();
            for (Map.Entry<Module, Servlet> servlet : servlets.entrySet()) {
                if (servlet.getKey().matches(path)) {
                    servlet.getValue().service(req, resp);
                    return;
                }
            }
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }

        @Override
        public void destroy() {
            servlets.values().forEach(Servlet::destroy);
        }
    }

    /**
     * The product's own pages: its login form (Jira: {@code /login.jsp}, posting to itself;
     * Confluence: {@code /login.action}, posting to {@code /dologin.action}), {@code ?logout=true} on
     * it logs out; the root page names the logged-in user; every other path answers a page naming
     * the path and the user.
     */
    private static final class ProductPages extends HttpServlet {
        private final String productName;
        private final UserStore userStore;
        private final String loginPage;
        private final String loginAction;
        final List<String> loginPaths;

        ProductPages(String productName, UserStore userStore) {
            this.productName = productName;
            this.userStore = userStore;
            boolean jira = productName.equals("JIRA");
            loginPage = jira ? "/login.jsp" : "/login.action";
            loginAction = jira ? "/login.jsp" : "/dologin.action";
            loginPaths = jira ? List.of(loginPage) : List.of(loginPage, loginAction);
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getRequestURI().substring(req.getContextPath().length());
            if (loginPaths.contains(path)) {
                String message = null;
                if ("true".equals(req.getParameter("logout"))) {
                    HttpSession session = req.getSession(false);
                    if (session != null) {
                        session.invalidate();
                    }
                    message = "You are now logged out.";
                }
                loginForm(req, resp, message);
            } else {
                String user = HostUsers.getLoggedInUsername(req);
                String who = user == null ? "anonymous" : user;
                if (path.equals("/") || path.isEmpty()) {
                    page(resp, productName, "<p>Logged in as: <span id=\"user\">" + escape(who) + "</span></p>"
                            + (user == null ? "<p><a href=\"" + escape(req.getContextPath() + loginPage) + "\">Log in</a></p>"
                            : "<p><a href=\"" + escape(req.getContextPath() + loginPage + "?logout=true") + "\">Log out</a></p>"));
                } else {
                    page(resp, productName + ": " + path, "<p>Page: <span id=\"path\">" + escape(path) + "</span></p>"
                            + "<p>Logged in as: <span id=\"user\">" + escape(who) + "</span></p>");
                }
            }
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getRequestURI().substring(req.getContextPath().length());
            if (!path.equals(loginAction)) {
                doGet(req, resp);
                return;
            }
            User user;
            try {
                user = userStore.authenticate(req.getParameter("os_username"), req.getParameter("os_password"));
            } catch (InvalidAuthenticationException e) {
                loginForm(req, resp, "Sorry, your username and password are incorrect - please try again.");
                return;
            } catch (InactiveAccountException e) {
                loginForm(req, resp, "Your account is inactive.");
                return;
            }
            req.getSession().setAttribute(HostUsers.SESSION_USER, user);
            log.info("{} logged in through the {} login page", user.getName(), productName);
            String destination = req.getParameter("os_destination");
            boolean local = destination != null && destination.startsWith("/") && !destination.startsWith("//") && !destination.contains("\\");
            resp.sendRedirect(req.getContextPath() + (local ? destination : "/"));
        }

        private void loginForm(HttpServletRequest req, HttpServletResponse resp, String message) throws IOException {
            String destination = req.getParameter("os_destination");
            page(resp, productName + " - Log in", (message == null ? "" : "<p id=\"message\">" + escape(message) + "</p>")
                    + "<form method=\"post\" action=\"" + escape(req.getContextPath() + loginAction) + "\">"
                    + "<p><label>Username <input type=\"text\" name=\"os_username\"></label></p>"
                    + "<p><label>Password <input type=\"password\" name=\"os_password\"></label></p>"
                    + "<input type=\"hidden\" name=\"os_destination\" value=\"" + escape(destination == null ? "" : destination) + "\">"
                    + "<p><input type=\"submit\" value=\"Log in\"></p></form>");
        }

        private static void page(HttpServletResponse resp, String title, String body) throws IOException {
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<!DOCTYPE html>\n<html><head><title>" + escape(title) + "</title></head><body><h1>"
                    + escape(title) + "</h1>" + body + "</body></html>\n");
        }

        private static String escape(String text) {
            return StringEscapeUtils.escapeHtml4(text);
        }
    }
}
