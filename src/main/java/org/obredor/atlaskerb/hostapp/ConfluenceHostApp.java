/*
 * Adapts the shared host-application behaviour in DefaultHostApp to Confluence for an
 * authentication filter. It decides which request paths are negotiated preemptively, which count
 * as login pages, and where unauthenticated requests are sent. Once a principal is verified, it
 * writes that principal into the HTTP session or the Confluence thread-local user. The constructor
 * looks up Confluence components once through ComponentLocator, and some of them through
 * reflection. When a lookup fails the field stays null, and the methods that use it fall back,
 * log, or return a default instead.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.confluence.event.events.user.UserCreateEvent;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.user.rememberme.ConfluenceRememberMeTokenDao;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;

import io.vavr.NotImplementedError;
import io.vavr.collection.List;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RemembermeUtils;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private subclass that keeps DefaultHostApp's defaults and overrides only the hooks that
 * differ for Confluence.
 */
class ConfluenceHostApp extends DefaultHostApp {
    /**
     * Resolved by reflection in the constructor. It stays null when the class or method cannot be
     * found, so recordSuccessfulLoginEventWithLoginManager checks it before invoking.
     */
    private final Method onSuccessfulLoginAttemptMethod;
    /**
     * Typed as Object because LoginManager is loaded by name rather than imported. It can be
     * non-null while the method is null if only getMethod failed.
     */
    private final Object loginManager;
    /**
     * Null when the access manager class cannot be loaded. isPublicAccessEnabled and canLogin then
     * use their fallbacks.
     */
    private final ConfluenceAccessManager confluenceAccessManager;
    private final UserDetailsManager userDetailsManager;
    /**
     * Unlike the other components this field is not final and is package-visible. It is used by
     * the profile get and set methods.
     */
    UserManager userManager;
    private final PermissionManager permissionManager;

    private final Logger log = LoggerFactory.getLogger(getClass());


    public ConfluenceHostApp(TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties, AuthenticationListener authenticationListener, EventPublisher eventPublisher, AuthenticationController authenticationController, CrowdDirectoryService crowdDirectoryService, CrowdService crowdService, SafeRedirect safeRedirect, KerbConfManager kerbConfManager, JsonWrapper jsonWrapper) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);

        // Inherited flag that tells the base class this product exposes a REST API.
        hasRestApi = true;

        // Locals collect the results inside the try so each final field is assigned exactly once
        // afterwards, whether or not loading succeeds.
        Method onSuccessfulLoginAttemptMethod = null;
        Object loginManager = null;
        try {
            // Uses the parent of this class's loader. If there is none, the lookup is skipped and
            // both values stay null.
            ClassLoader classLoader = getClass().getClassLoader().getParent();
            if (classLoader != null) {
                Class<?> loginManagerClass = classLoader.loadClass("com.atlassian.confluence.security.login.LoginManager");
                loginManager = ComponentLocator.getComponent(loginManagerClass);
                // The method must take (String, HttpServletRequest), matching the invoke call made
                // with the user name and the request.
                onSuccessfulLoginAttemptMethod = loginManagerClass.getMethod("onSuccessfulLoginAttempt", String.class, HttpServletRequest.class);
            }
        } catch (Exception e) {
            // Any failure is only logged, so construction still succeeds without login-count
            // updates.
            log.warn("Could not load Confluence LoginManager. Login count / time update disabled", e);
        }
        this.onSuccessfulLoginAttemptMethod = onSuccessfulLoginAttemptMethod;
        this.loginManager = loginManager;

        // Path patterns handed to the base class. isPreemptiveRequestMapped below also tests the
        // same prefixes directly.
        preemptivePathMappings.add("/");
        preemptivePathMappings.add("/index.action*");
        preemptivePathMappings.add("/dashboard*");
        preemptivePathMappings.add("/display/*");
        preemptivePathMappings.add("/dosearchsite.action*");
        preemptivePathMappings.add("/labels/*");
        preemptivePathMappings.add("/mail/archive/viewmailarchive.action*");
        preemptivePathMappings.add("/pages/*");
        preemptivePathMappings.add("/spaces/*");
        preemptivePathMappings.add("/spacedirectory/*");
        preemptivePathMappings.add("/users/*");
        preemptivePathMappings.add("/viewpage.action*");
        preemptivePathMappings.add("/plugins/inlinetasks/mytasks.action*");
        preemptivePathMappings.add("/plugins/servlet/sitemapservlet*");

        // Uses the thread context class loader, unlike the parent-loader lookup above.
        this.confluenceAccessManager = tryToGetConfluenceAccessManager();
        this.permissionManager = ComponentLocator.getComponent(PermissionManager.class);
        this.userDetailsManager = ComponentLocator.getComponent(UserDetailsManager.class);
        this.userManager = ComponentLocator.getComponent(UserManager.class);
    }

    @Override
    public boolean isPreemptiveRequestMapped(HttpServletRequest req) {
        // Strips the context path. For example, URI "/wiki/pages/x" with context path "/wiki"
        // gives "/pages/x".
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // True if the base class matches or any prefix here matches. "/" must match exactly, while
        // "/dashboard" also matches paths such as "/dashboard.action".
        return super.isPreemptiveRequestMapped(req)
                || requestPath.equals("/")
                || requestPath.startsWith("/index.action")
                || requestPath.startsWith("/dashboard")
                || requestPath.startsWith("/display/")
                || requestPath.startsWith("/labels/")
                || requestPath.startsWith("/mail/archive/viewmailarchive.action")
                || requestPath.startsWith("/pages/")
                || requestPath.startsWith("/spaces/")
                || requestPath.startsWith("/spacedirectory/")
                || requestPath.startsWith("/users/")
                || requestPath.startsWith("/viewpage.action")
                || requestPath.startsWith("/plugins/inlinetasks/mytasks.action")
                || requestPath.startsWith("/plugins/servlet/sitemapservlet")
                || requestPath.startsWith("/dosearchsite.action");
    }

    @Override
    public boolean shouldEnableHardRedirect(HttpServletRequest req) {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // Remote page views always get a hard redirect, whatever the base class would decide.
        if (requestPath.startsWith("/plugins/servlet/remotepageview")) {
            return true;
        }
        return super.shouldEnableHardRedirect(req);
    }

    private ConfluenceAccessManager tryToGetConfluenceAccessManager() {
        try {
            // Only ClassNotFoundException is turned into null. Other exceptions from the lookup
            // propagate to the constructor.
            Class<?> camClass = Thread.currentThread().getContextClassLoader().loadClass("com.atlassian.confluence.security.access.ConfluenceAccessManager");
            return (ConfluenceAccessManager) ComponentLocator.getComponent(camClass);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean isProductMatch(String product) {
        // Case-insensitive, so "Confluence" matches. A null product gives false.
        return StringUtils.equalsIgnoreCase("confluence", product);
    }

    @Override
    public boolean isRequestMapped(HttpServletRequest req, String requestUrl) {
        // Mapped in three cases: a login-form page; a WebDAV path when the keytab, Kerberos and
        // WebDAV settings are all on; or a remote page view when the knowledge-base option is on.
        return isPageWithLoginForm(req, requestUrl)
                || (isWebdavRequest(req) && kerbConfManager.isKeytabConfigured() && kerbConfManager.isKerberosEnabled() && kerbConfManager.isWebdavEnabled())
                || (kerbConfManager.isKerberosKnowledgeBaseEnabled() && requestUrl.startsWith("/plugins/servlet/remotepageview"));
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequest req, String requestUrl) {
        String qs = req.getQueryString();
        // Both the desktop and the mobile login pages qualify, unless the destination is a user
        // avatar and avatar SSO is off.
        return (isMainLoginPage(requestUrl) || requestUrl.startsWith("/m/login/login.action"))
                && avoidSSOForUserAvatar(qs);
    }

    @Override
    public boolean isMainLoginPage(String requestUrl) {
        return requestUrl.startsWith("/login.action");
    }

    private boolean avoidSSOForUserAvatar(String qs) {
        // True when avatar SSO is enabled or the query string does not point at an avatar
        // download.
        return kerbConfManager.isSSOEnabledForUserAvatar() || !isUserAvatar(qs);
    }

    private boolean isUserAvatar(String qs) {
        // String.matches needs the whole string to match, hence the leading and trailing
        // wildcards. Only the URL-encoded form is recognised, so
        // "os_destination=%2Fdownload%2Fattachments%2F42%2Fuser-avatar" matches but a raw
        // "/download/..." does not. A null or blank query string gives false.
        return StringUtils.isNotBlank(qs) && qs.matches(".*%2Fdownload%2Fattachments%2F.*%2Fuser-avatar.*");
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {
        // Boolean.parseBoolean ignores case, so "TRUE" counts. An absent parameter or any other
        // value gives false. getLogoutPage produces exactly this parameter.
        boolean logout = Option.of(req.getParameter("logout")).map(Boolean::parseBoolean).getOrElse(false);
        // A WebDAV path with WebDAV support turned off also forces the manual login.
        boolean webdavRequestButDisabled = isWebdavRequest(req) && !kerbConfManager.isWebdavEnabled();
        return logout || webdavRequestButDisabled;
    }

    private boolean isWebdavRequest(HttpServletRequest req) {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // WebDAV requests are identified only by this path prefix.
        return requestPath.startsWith("/plugins/servlet/confluence");
    }

    @Override
    public boolean isLoginRequest(HttpServletRequest req) {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // Both an exact path and POST are required, so a GET to the same path is not a login
        // request.
        return "/dologin.action".equals(requestPath) && "POST".equals(req.getMethod());
    }

    @Override
    public String getLoginRequestUsername(HttpServletRequest req) {
        // Reads the username from the login form's field.
        return req.getParameter("os_username");
    }

    @Override
    public void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // A null query string becomes "" so the contains and isNotBlank checks below cannot throw.
        String qs = Optional.ofNullable(req.getQueryString()).orElse("");
        // The branches are tested in order and the first match wins. Remote page views pass
        // through unchanged.
        if (requestPath.startsWith("/plugins/servlet/remotepageview")) {
            chain.doFilter(req, resp);
        } else if (isWebdavRequest(req)) {
            // For WebDAV the chain is not continued and nothing is written to the response.
            log.debug("Doing nothing on Webdav request");
        } else if (isRestApi(requestPath)) {
            // REST calls continue with a wrapped response rather than being redirected to the
            // login page.
            chain.doFilter(req, new StatusPreservableHeaderAwareResponse(resp, false));
        } else if (requestPath.startsWith("/login.action") || requestPath.startsWith("/m/login/login.action")) {
            // A login page reached with an encoded SAML logout response is redirected to a plain
            // login page with an empty destination. Other login-page requests proceed.
            if (qs.contains("logout%3FSAMLResponse")) {
                resp.sendRedirect(req.getContextPath() + "/login.action?os_destination=");
            } else {
                chain.doFilter(req, resp);
            }
        } else if (shouldDispatchToLoginPage()) {
            // Rebuilds the original target so the login page can return to it. For example,
            // "/pages/viewpage.action" with query "pageId=7" becomes
            // "/pages/viewpage.action?pageId=7" before URL-encoding into os_destination.
            String returnUrl = requestPath;
            returnUrl += StringUtils.isNotBlank(qs) ? "?" + qs : "";
            resp.sendRedirect(req.getContextPath() + "/login.action?os_destination=" + HttpUrlUtils.urlEncode(returnUrl));
        } else {
            chain.doFilter(req, resp);
        }
    }

    @Override
    public Option<String> getAnonymousBrowsingSettingsUrl() {
        return Option.of("/admin/permissions/globalpermissions.action");
    }

    @Override
    public Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal p) {
        // The session is reset before the principal is stored. The principal then goes under the
        // seraph_defaultauthenticator user key, and the logged-out key is cleared.
        seraphLikeInvalidateSession(req);
        req.getSession().setAttribute("seraph_defaultauthenticator_user", p);
        req.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", null);

        // Login bookkeeping runs after the session is set up. It never changes the returned
        // principal.
        recordSuccessfulLoginEventWithLoginManager(p, req);
        return p;
    }

    private void recordSuccessfulLoginEventWithLoginManager(Principal p, HttpServletRequest req) {
        if (onSuccessfulLoginAttemptMethod != null && loginManager != null) {
            try {
                // Passes the principal's name and the request. Any exception, including one thrown
                // inside the target method, is logged and swallowed so the login still completes.
                onSuccessfulLoginAttemptMethod.invoke(loginManager, p.getName(), req);
            } catch (Exception e) {
                log.warn("Failing registering successful login in Confluence", e);
            }
        }
    }

    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal p, HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // WebDAV and REST requests skip the base handling. The user is placed on the Confluence
        // thread-local and the chain continues in the same request.
        if (isWebdavRequest(req) || isRestApi(requestPath)) {
            UserAccessor accessor = ComponentLocator.getComponent(UserAccessor.class);
            ConfluenceUser confluenceUser = accessor.getUserByName(p.getName());
            AuthenticatedUserThreadLocal.set(confluenceUser);
            chain.doFilter(req, res);
        } else {
            super.postSuccessfulLoginWithKerberosAction(p, req, res, chain);
        }
    }

    @Override
    public boolean isPublicAccessEnabled() {
        if (confluenceAccessManager != null) {
            // The status is queried with a null user. Public access counts as enabled if either
            // anonymous access or unlicensed authenticated access is reported.
            AccessStatus userAccessStatus = confluenceAccessManager.getUserAccessStatus(null);
            return userAccessStatus.hasAnonymousAccess() || userAccessStatus.hasUnlicensedAuthenticatedAccess();

        } else {
            log.warn("No ConfluenceAccessManager available, unable to determine public access");
            return super.isPublicAccessEnabled();
        }
    }

    @Override
    public String getStandardAuthenticatorClassName() {
        return "com.atlassian.confluence.user.ConfluenceAuthenticator";
    }

    @Override
    public boolean canLogin(Principal p, HttpServletRequest req) {
        // The user is looked up by the principal's name before either permission check.
        UserAccessor accessor = ComponentLocator.getComponent(UserAccessor.class);
        User user = accessor.getUser(p.getName());

        // Precedence is: the access manager if present, then the permission manager's VIEW
        // permission on the application, otherwise deny.
        if (confluenceAccessManager != null) {
            AccessStatus userAccessStatus = confluenceAccessManager.getUserAccessStatus(user);
            return userAccessStatus.canUseConfluence();
        } else if (permissionManager != null) {
            return permissionManager.hasPermission(user, Permission.VIEW, PermissionManager.TARGET_APPLICATION);
        } else {
            return false;
        }
    }

    @Override
    public String getUserManagerLink() {
        return "/admin/users/browseusers.action";
    }

    @Override
    public boolean supportsRemoveAllRememberMeTokens() {
        return true;
    }

    @Override
    public void removeAllRememberMeTokens() {
        // Deletes every stored remember-me token through Confluence's DAO, for all users.
        ConfluenceRememberMeTokenDao component = ComponentLocator.getComponent(ConfluenceRememberMeTokenDao.class);
        component.removeAll();
    }

    @Override
    public void addUser(Directory directory, final String username, final String fullName, final String email, Set<String> groups, boolean isActive) throws UserAlreadyExistsException {
        // The event is published only after the base class creates the user. If that throws
        // UserAlreadyExistsException, no event is sent.
        super.addUser(directory, username, fullName, email, groups, isActive);
        // Minimal user carrying only name, full name and email. The groups and the active flag are
        // not part of the event.
        User user = new User() {
            public String getFullName() {
                return fullName;
            }

            public String getEmail() {
                return email;
            }

            public String getName() {
                return username;
            }
        };
        UserCreateEvent event = new UserCreateEvent(this, user);
        eventPublisher.publish(event);
    }

    @Override
    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes u) {
        // Set lastLogin from service
        try {
            log.debug("Calling getLastSuccessfulLoginDate");
            // Reflection chain: getLoginInfo(name), then getLastSuccessfulLoginDate(). The result
            // is epoch milliseconds as a decimal string, for example a Date at 1000 ms gives
            // "1000".
            Method getLoginInfo = loginManager.getClass().getMethod("getLoginInfo", String.class);
            Object loginInfo = getLoginInfo.invoke(loginManager, u.getName());
            Method getLastSuccessfulLoginDate = loginInfo.getClass().getMethod("getLastSuccessfulLoginDate");
            // Lets the invoke succeed even if the runtime class of loginInfo is not public.
            getLastSuccessfulLoginDate.setAccessible(true);
            Date lastLogin = (Date) getLastSuccessfulLoginDate.invoke(loginInfo);
            log.debug("getLastSuccessfulLoginDate for user {} was {}", u.getName(), lastLogin);
            // No recorded login returns null rather than a number.
            if (lastLogin == null) {
                return null;
            } else {
                return String.format("%d", lastLogin.getTime());
            }
        } catch (Exception e) {
            log.error("Problems calling getLastSuccessfulLoginDate", e);
            // On any failure the current time is returned instead. That includes a null
            // loginManager, because getClass throws and lands here.
            return String.format("%d", new Date().getTime());
        }
    }

    @Override
    public String getDefaultAdminGroupName() {
        // getAllGroups comes from the base class. The match is exact and case-sensitive, and null
        // is returned when no such group exists.
        if (getAllGroups().stream().anyMatch(group -> group.getName().equals("confluence-administrators"))) {
            return "confluence-administrators";
        } else {
            return null;
        }
    }

    @Override
    public String getLoginPage() {
        return "/login.action";
    }

    @Override
    public String getLogoutPage() {
        // The logout=true parameter is what shouldLoginManually checks, so this page always forces
        // the manual login form.
        return "/login.action?logout=true";
    }

    @Override
    public int getDefaultApiServerPort() {
        return 5502;
    }

    @Override
    public void setRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
        // Delegates to the shared remember-me helper.
        RemembermeUtils.setRememberMeCookie(request, response, username);
    }

    @Override
    public List<String> getUserProfileKeys() {
        // Collects the keys of every profile group into one flat vavr List, keeping the order of
        // groups and then keys.
        return List.ofAll(userDetailsManager.getProfileGroups())
                .map(userDetailsManager::getProfileKeys)
                .flatMap(javaList -> List.ofAll(javaList));
    }

    @Override
    public void setUserProfileValue(String username, String key, String value) {
        // Errors are never reported. If getUser fails, both peeks are skipped. Otherwise each step
        // runs in its own Try.run, so saveUser still runs even when setStringProperty fails.
        Try.of(() -> username)
                .mapTry(userManager::getUser)
                .peek(user -> Try.run(() -> userDetailsManager.setStringProperty(user, key, value)))
                .peek(user -> Try.run(() -> userManager.saveUser(user)));
    }

    @Override
    public String getUserProfileValue(String username, String key) {
        // Any failure yields "". A property that is successfully read as null is returned as null,
        // not "".
        return Try.of(() -> username)
                .mapTry(userManager::getUser)
                .mapTry(user -> userDetailsManager.getStringProperty(user, key))
                .getOrElse("");
    }

    @Override
    public void setUserProfilePicture(String username, String url) {
        // Always throws, so callers must not rely on setting profile pictures for this product.
        throw new NotImplementedError("Awaiting investigation of security features in Atlassian products.");
    }

    @Override
    public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequest request) {
        // Adds three Confluence REST prefixes to the base class's internal paths. The internal
        // path is computed again for each check.
        return super.isRestPathInternalAtlassianFunctionality(request) ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request),"/rest/api/content") ||
                StringUtils.startsWith(HttpUrlUtils.getInternalPath(request),"/rest/prototype/1/search.json") || StringUtils.startsWith(HttpUrlUtils.getInternalPath(request),"/rest/mywork");
    }

    @Override
    public boolean isMsTeamsSecurityHeadersEnabled() {
        // Delegates to the configuration manager's setting.
        return kerbConfManager.isMsTeamsSecurityHeadersEnabled();
    }
}
