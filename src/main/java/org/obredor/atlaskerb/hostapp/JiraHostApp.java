/*
 * Adapts a shared host-application base class to Jira by deciding which request paths count as
 * login pages, preemptive-authentication targets, login submissions and Service Desk customer
 * logins. dispatchToLogin uses those rules to send each unauthenticated request to a redirect, a
 * forward, a meta refresh or straight down the filter chain. After an external login,
 * authenticateWithProduct puts the principal into the session under the seraph authenticator keys.
 * It can also publish a pre-authentication event and records the login through a LoginStore
 * resolved by reflection once in the constructor. Version checks on the host's major and minor
 * numbers gate the event and directory sync, and CanUseStatus asks the permission and role
 * managers about a bare user name.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import io.vavr.NotImplementedError;
import io.vavr.collection.List;
import io.vavr.control.Option;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RemembermeUtils;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.UserdetailsInCommentRequestWrapper;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.SSOScriptLoginHookCondition;
import org.obredor.atlaskerb.security.SanitizedLogStatement;
import org.obredor.atlaskerb.utils.CryptoUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides path rules, instances hold three reflected LoginStore handles fixed at construction; all
 * other state comes from inherited fields such as kerbConfManager, idpConfManager and
 * preemptivePathMappings.
 */
public class JiraHostApp extends DefaultHostApp {

    /**
     * Used with String.matches, so the whole path must match: "/rest/api/2/issue/ABC-1/comment"
     * matches, but "/rest/api/2/issue/ABC-1/comment/5" does not.
     */
    private static final String COMMENT_REST_URL = "/rest/api/2/issue/.*/comment";
    /**
     * Compared with startsWith, so any suffix after the action name still counts as a comment
     * post.
     */
    private static final String COMMENT_POST_URL = "/secure/AddComment.jspa";

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * True when recordLoginAttempt takes an ApplicationUser and false when it takes a crowd
     * embedded User; registerSuccessfulLoginInLoginStore uses it to decide whether to convert the
     * principal first.
     */
    private boolean useApplicationUser;

    /**
     * Hands every collaborator to the base class, then resolves LoginStore reflectively and
     * registers the preemptive path patterns.
     */
    public JiraHostApp(TransactionTemplate transactionTemplate, ApplicationProperties applicationProperties,
                       AuthenticationListener authenticationListener, EventPublisher eventPublisher,
                       AuthenticationController authenticationController,
                       CrowdDirectoryService crowdDirectoryService,
                       CrowdService crowdService,
                       SafeRedirect safeRedirect,
                       KerbConfManager kerbConfManager,
                       JsonWrapper jsonWrapper) {
        super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
        hasRestApi = true;
        // The lookups go into locals so the final fields below are assigned exactly once, even
        // when loading fails and the values stay null.
        Method recordLoginMethod = null;
        Object loginComponent = null;
        Method fromUser = null;

        try {
            // Host classes are reached by name through the parent of the plugin's class loader;
            // when that parent is null nothing is loaded and login recording stays off.
            ClassLoader classLoader = getClass().getClassLoader().getParent();
            if (classLoader != null) {
                final Class<?> loginStoreClass = classLoader.loadClass("com.atlassian.jira.security.login.LoginStore");
                final Class<?> applicationUserClass = classLoader.loadClass("com.atlassian.jira.user.ApplicationUser");
                final Class<?> applicationUsersClass = classLoader.loadClass("com.atlassian.jira.user.ApplicationUsers");
                final Class<?> crowdEmbeddedUserClass = User.class;

                try {
                    // Tries the ApplicationUser signature first, and only when it exists is
                    // ApplicationUsers.from(User) looked up for converting principals.
                    recordLoginMethod = loginStoreClass.getMethod("recordLoginAttempt", applicationUserClass, boolean.class);
                    useApplicationUser = true;
                    fromUser = applicationUsersClass.getMethod("from", User.class);
                } catch (NoSuchMethodException e) {
                    // Fallback signature taking a crowd embedded User, in which case fromUser
                    // stays null; if this lookup also fails, the exception goes to the outer
                    // catch.
                    recordLoginMethod = loginStoreClass.getMethod("recordLoginAttempt", crowdEmbeddedUserClass, boolean.class);
                    useApplicationUser = false;
                }
                loginComponent = ComponentLocator.getComponent(loginStoreClass);
            }
        } catch (Exception e) {
            // Any failure here leaves loginComponent null, and registerSuccessfulLoginInLoginStore
            // records nothing unless both the method and the component are set.
            log.warn("Could not load JIRA LoginStore. Login count / time update disabled", e);
        }

        this.recordLoginMethod = recordLoginMethod;
        this.loginComponent = loginComponent;
        this.fromUser = fromUser;
        // These twelve patterns match the twelve prefixes tested in isPreemptiveRequestMapped, so
        // a path added to one list also needs adding to the other.
        preemptivePathMappings.add("/issues/*");
        preemptivePathMappings.add("/browse/*");
        preemptivePathMappings.add("/secure/CreateIssue*");
        preemptivePathMappings.add("/secure/QuickSearch.jspa*");
        preemptivePathMappings.add("/secure/BrowseProjects.jspa*");
        preemptivePathMappings.add("/secure/BulkCreateSetupPage!default.jspa*");
        preemptivePathMappings.add("/secure/ConfigurePortalPages.jspa*");
        preemptivePathMappings.add("/secure/ManageFilters.jspa*");
        preemptivePathMappings.add("/sr/jira.issueviews:searchrequest-printable*");
        preemptivePathMappings.add("/secure/StructureBoard*");
        preemptivePathMappings.add("/plugins/servlet/jeditor_file_provider*");
        preemptivePathMappings.add("/secure/CommentAssignIssue*");
    }
    /**
     * Null when LoginStore could not be resolved; together with loginComponent it decides whether
     * logins are recorded.
     */
    private final Method recordLoginMethod;
    private final Object loginComponent;
    /**
     * Static ApplicationUsers.from(User), invoked with a null target; set only when the
     * ApplicationUser signature exists.
     */
    private final Method fromUser;

    /**
     * True only for the context root itself: with context "/jira", the URI "/jira/" matches and
     * "/jira" does not.
     */
    private boolean isRootRequest(HttpServletRequest req) {
        return req.getRequestURI().equals(req.getContextPath() + "/");
    }

    @Override
    public boolean isProductMatch(String product) {
        // Case-insensitive, so "JIRA" and "Jira" both match; a null product does not.
        return StringUtils.equalsIgnoreCase("jira", product);
    }

    @Override
    public boolean urlInAdditionalBuiltInApiRequest(HttpServletRequest req) {
        // Any internal path under "/sr/jira.issueviews", such as the printable search-request
        // view, counts as an extra built-in API request.
        return StringUtils.startsWith(HttpUrlUtils.getInternalPath(req), "/sr/jira.issueviews");
    }

    @Override
    public boolean isRequestMapped(HttpServletRequest req, String requestUrl) {
        // For this host, a request is mapped exactly when it is a page carrying a login form.
        return isPageWithLoginForm(req, requestUrl);
    }

    @Override
    public boolean isPageWithLoginForm(HttpServletRequest req, String requestUrl) {
        // Plain pages always count; the Service Desk login counts only with JSM Kerberos enabled
        // and no logout parameter, and the comment URLs count only when user details in comments
        // are enabled.
        return isMainLoginPage(requestUrl) ||
                requestUrl.equals("/secure/Dashboard.jspa") ||
                requestUrl.equals("/secure/MyJiraHome.jspa") ||
                requestUrl.equals("/secure/") || isRootRequest(req) ||
                (kerbConfManager.isKerberosJsmEnabled() && isJSMServiceDesk(requestUrl)) && !isServiceDeskLogout(req) ||
                (kerbConfManager.isUserdetailsInCommentsEnabled() && (requestUrl.matches(COMMENT_REST_URL)
                        || requestUrl.startsWith(COMMENT_POST_URL)));
    }

    @Override
    public boolean isMainLoginPage(String requestUrl) {
        return requestUrl.equals("/login.jsp");
    }

    /**
     * Only the exact value "true" is a logout; a missing parameter or any other value is not.
     */
    private boolean isServiceDeskLogout(HttpServletRequest req) {
        return StringUtils.equals(req.getParameter("logout"), "true");
    }

    private boolean isGadgetLoginRequest(HttpServletRequest req, String requestPath) {
        // Matches a POST to any path that starts with "/rest/gadget/" and ends with "/login", for
        // example "/rest/gadget/1.0/login".
        return requestPath.startsWith("/rest/gadget/") && requestPath.endsWith("/login") && "POST".equals(req.getMethod());
    }

    @Override
    public boolean isPreemptiveRequestMapped(HttpServletRequest req) {
        // Forwarded requests are never preemptive targets; only the client's original request is
        // tested.
        if (isForwarded(req)) {
            return false;
        }

        // Strips the context path: the URI "/jira/browse/ABC-1" under context "/jira" gives
        // "/browse/ABC-1".
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // The base check runs first, and the prefixes here use startsWith, so "/browse" alone does
        // not match while "/secure/CreateIssueDetails.jspa" does.
        return super.isPreemptiveRequestMapped(req) || (requestPath.startsWith("/issues/") || requestPath.startsWith("/browse/") ||
                requestPath.startsWith("/secure/CreateIssue") || requestPath.startsWith("/secure/QuickSearch.jspa") || requestPath.startsWith("/secure/BrowseProjects.jspa") ||
                requestPath.startsWith("/secure/BulkCreateSetupPage!default.jspa") || requestPath.startsWith("/secure/ConfigurePortalPages.jspa") ||
                requestPath.startsWith("/secure/ManageFilters.jspa") || requestPath.startsWith("/sr/jira.issueviews:searchrequest-printable") ||
                requestPath.startsWith("/secure/StructureBoard") || requestPath.startsWith("/plugins/servlet/jeditor_file_provider") ||
                requestPath.startsWith("/secure/CommentAssignIssue"));
    }

    @Override
    public Option<String> getAnonymousBrowsingSettingsUrl() {
        // Always present; it points at the permission schemes admin page.
        return Option.of("/secure/admin/ViewPermissionSchemes.jspa");
    }

    @Override
    public boolean isLoginRequest(HttpServletRequest req) {
        if (isForwarded(req)) {
            return false;
        }

        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // Three kinds of submission count as login requests: a POST to /login.jsp, a gadget login
        // POST, and a POST to the Service Desk customer login path.
        if ("POST".equals(req.getMethod()) && "/login.jsp".equals(requestPath)) {
            return true;
        }

        if (isGadgetLoginRequest(req, requestPath)) {
            return true;
        }

        return isJSMServiceDesk(requestPath) && "POST".equals(req.getMethod());
    }

    @Override
    public String getLoginRequestUsername(HttpServletRequest req) {
        // Reads the username field of the login form, which is null when the parameter is absent.
        return req.getParameter("os_username");
    }

    @Override
    public boolean shouldLoginManually(HttpServletRequest req, HttpServletResponse res) {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // On a Service Desk login, whether direct or forwarded, manual login is required when
        // checkTempCookie reports krb_custport_logout; otherwise the base class decides.
        if ((isJSMServiceDesk(requestPath) || isForwardedServiceDesk(req)) && checkTempCookie(req, res, "krb_custport_logout") ) {
            return true;
        }

        return super.shouldLoginManually(req, res);
    }

    private boolean isForwardedServiceDesk(HttpServletRequest req) {
        // The container sets this attribute to the original URI on a forward, and the context
        // prefix is stripped before the Service Desk path test.
        String forwardedUri  = (String) req.getAttribute( "javax.servlet.forward.request_uri" );
        if(forwardedUri == null) {
            return false;
        }
        return isJSMServiceDesk(forwardedUri.substring(req.getContextPath().length()));
    }


    @Override
    public void dispatchToLogin(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        String qs = req.getQueryString();
        // The query string is logged only after passing through SanitizedLogStatement.
        SanitizedLogStatement.of(qs).andThenLog(sanitizedQuery -> log.debug("dispatchToLogin() requestPath: '{}', qs: '{}'", requestPath, sanitizedQuery));
        log.debug("isKeytabConfigured: {}, isPreemptiveAuthEnabled: {}, isSendToLoginEnabled: {}, isTraditionalLoginDisabled: {}",
                kerbConfManager.isKeytabConfigured(),
                kerbConfManager.isRequireLoginEnabled(),
                kerbConfManager.isForceLoginActivated(),
                kerbConfManager.isTraditionalLoginPrevented());
        // Comment URLs are checked before any other case, so they reach the comment wrapper even
        // when forwarded. With user details in comments off, they take the cases below.
        if ((requestPath.matches(COMMENT_REST_URL) || requestPath.startsWith(COMMENT_POST_URL))
                && addUserdetailsInAnonymousJiraComment(chain, req, resp)) {
            log.debug("user details added to the anonymous comment");
        } else if (isForwarded(req) && "/login.jsp".equals(requestPath)) {
            // A forward to /login.jsp passes through unchanged so the login page renders instead
            // of being dispatched again.
            log.debug("isForwarded()");
            chain.doFilter(req, resp);
        } else if (isJSMServiceDesk(requestPath)) {
            log.debug("isJSMServiceDesk()");
            // The relative URL carries nokerberos plus any encoded destination and absolute flag,
            // for example "login?nokerberos&destination=<encoded>&absolute=true".
            String url = "login?nokerberos";
            String dest = req.getParameter("destination");
            if (dest != null) {
                url = url + "&destination=" + HttpUrlUtils.urlEncode(dest);
            }

            String absolute = req.getParameter("absolute");
            if ("true".equals(absolute)) {
                url = url + "&absolute=true";
            }

            // The meta-refresh URL resolves back to this login path with nokerberos set, so the
            // second visit passes down the chain; without this check the page would refresh itself
            // endlessly.
            if (req.getParameter("nokerberos") != null) {
                log.debug("isServiceDesk() + nokerberos");
                chain.doFilter(req, resp);
            } else {
                log.debug("isServiceDesk() + metaRefresh, url: '{}'", url);
                metaRefresh(resp, url);
            }
        } else if (!isForwarded(req) && requestPath.startsWith("/secure/") && !requestPath.startsWith("/secure/CreateIssue")) {
            log.debug("isDashboardOrJiraHome -> sendRedirect");
            // For other /secure/ pages apart from issue creation, path and query go into
            // os_destination, joined by "%3F", the encoded "?".
            resp.sendRedirect(req.getContextPath() + "/login.jsp?os_destination=" + HttpUrlUtils.urlEncode(requestPath) +
                    "%3F" + HttpUrlUtils.urlEncode(qs));
        } else if (requestPath.equals("/")) {
            // The bare root path passes through untouched.
            log.debug("is call to path /");
            chain.doFilter(req, resp);
        } else if (isRestApi(requestPath)) {
            log.debug("isRestApi()");
            // REST calls continue down the chain inside a response wrapper instead of being
            // redirected to a login page.
            chain.doFilter(req, new StatusPreservableHeaderAwareResponse(resp));
        } else if (shouldDispatchToLoginPage()) {
            log.debug("shouldDispatchToLoginPage()");
            String encodedQuery = HttpUrlUtils.urlEncode(qs);
            // The login page itself and paths holding a SAML logout response are forwarded to
            // /login.jsp with the encoded query appended.
            if ("/login.jsp".equals(requestPath) || requestPath.contains("logout%3FSAMLResponse")) {
                log.debug("shouldDispatchToLoginPage() + else, encodedQuery: '{}'", encodedQuery);
                req.getRequestDispatcher("/login.jsp?" + encodedQuery).forward(req, resp);
            } else {
                // The query is appended only when it is not blank, so an empty query adds nothing
                // to os_destination.
                String queryStringPart = StringUtils.isNotBlank(encodedQuery) ? "%3F" + encodedQuery : "";
                // MyJiraHome gets a client redirect with an encoded path, while every other path
                // is forwarded with the raw path in os_destination.
                if (requestPath.contains("/secure/MyJiraHome.jspa")) {
                    log.debug("/secure/MyJiraHome.jspa, encodedQuery: '{}'", encodedQuery);
                    resp.sendRedirect(req.getContextPath() + "/login.jsp?os_destination=" + HttpUrlUtils.urlEncode(requestPath) + queryStringPart);
                } else {
                    log.debug("shouldDispatchToLoginPage() + login.jsp, encodedQuery: '{}'", encodedQuery);
                    req.getRequestDispatcher("/login.jsp?os_destination=" + requestPath + queryStringPart).forward(req, resp);
                }
            }
        } else {
            log.debug("dispatchToLogin default");
            // A /login.jsp request whose query holds a SAML logout response is forwarded with an
            // empty os_destination; anything else continues down the chain.
            if ("/login.jsp".equals(requestPath) && StringUtils.contains(qs, "logout%3FSAMLResponse")) {
                log.debug("login.jsp?os_destination={} qs: {}", requestPath, qs);
                req.getRequestDispatcher("/login.jsp?os_destination=").forward(req, resp);
            } else {
                log.debug("else doFilter: {}, qs: {}: ", requestPath, qs);
                chain.doFilter(req, resp);
            }
        }
    }

    @Override
    public void postSuccessfulLoginWithKerberosAction(Principal principal, HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
        String requestPath = req.getRequestURI().substring(req.getContextPath().length());
        // On the Service Desk login path, caching is disabled and a relative destination is placed
        // under the customer portal unless absolute=true: "portal/2" under context "/jira" becomes
        // "/jira/servicedesk/customer/portal/2".
        if (isJSMServiceDesk(requestPath)) {
            preventCaching(res);
            String destination = req.getParameter("destination");
            if(destination != null) {
                String absolute = req.getParameter("absolute");
                String url = destination;
                if(!"true".equals(absolute)) {
                    url = req.getContextPath() + "/servicedesk/customer/" + url;
                }
                // The parameter-derived target goes through safeRedirect, while the fixed fallback
                // below uses sendRedirect directly.
                safeRedirect.sendRedirect(url, req, res);
            } else {
                res.sendRedirect(req.getContextPath() + "/servicedesk/customer/");
            }
        } else if (isRestApi(requestPath)) {
            // REST requests continue down the chain with caching disabled instead of being
            // redirected.
            preventCaching(res);
            chain.doFilter(req, res);
        } else {
            super.postSuccessfulLoginWithKerberosAction(principal, req, res, chain);
        }
    }

    @Override
    public boolean shouldRequireCanLogin(HttpServletRequest req) {
        // Service Desk customer logins skip the can-login requirement, which every other path
        // keeps.
        return !isJSMServiceDesk(HttpUrlUtils.getInternalPath(req));
    }

    public static boolean isJSMServiceDesk(HttpServletRequest req) {
        // Overload for callers holding the request; it tests the internal path.
        return isJSMServiceDesk(HttpUrlUtils.getInternalPath(req));
    }

    public static boolean isJSMServiceDesk(String requestPath) {
        // Accepts any customer path ending in "/user/login", such as
        // "/servicedesk/customer/portal/3/user/login".
        return (requestPath.startsWith("/servicedesk/customer/") && requestPath.endsWith("/user/login")) || requestPath.equals("/servicedesk/customer/user/login");
    }

    @Override
    public String getRedirectTarget(HttpServletRequest req) {
        if (isJSMServiceDesk(req.getRequestURI().substring(req.getContextPath().length()))) {
            String destination = req.getParameter("destination");
            if(destination != null) {
                // A destination already under "/servicedesk/customer" gets only the context
                // prefix; any other is taken as relative to the portal, so "portal/1" becomes
                // "<context>/servicedesk/customer/portal/1".
                if(StringUtils.startsWith(destination, "/servicedesk/customer")) {
                    return req.getContextPath() + destination;
                }
                return req.getContextPath() + "/servicedesk/customer/" + destination;
            }
        }
        return super.getRedirectTarget(req);
    }

    @Override
    public String optionallyDecryptLdapPassword(String ldapPasswordParameter) {
        // Encrypted values are decrypted with the host encryptor named here; when
        // decryptLdapPassword yields nothing, the original parameter is returned unchanged.
        if (CryptoUtils.secretIndicatesEncryptedValue(ldapPasswordParameter)) {
            String encryptorClassName = "com.atlassian.jira.crowd.embedded.encryptors.JiraEncryptor";
            String componentManagerClassName = "com.atlassian.jira.component.pico.ComponentManager";
            return decryptLdapPassword(ldapPasswordParameter, encryptorClassName, componentManagerClassName).getOrElse(ldapPasswordParameter);
        }
        return super.optionallyDecryptLdapPassword(ldapPasswordParameter);
    }

    @Override
    public RemoteDirectory getAuthorativeDirectory(DbCachingRemoteDirectory directoryInstance) {
        // Copies every attribute of the authoritative directory, replaces only ldap.password with
        // its optionally decrypted value, then writes the whole map back.
        RemoteDirectory authoritativeDirectory = super.getAuthorativeDirectory(directoryInstance);
        try {
            Method getKeysMethod = authoritativeDirectory.getClass().getMethod("getKeys");
            getKeysMethod.setAccessible(true);
            Method getValueMethod = authoritativeDirectory.getClass().getMethod("getValue", String.class);
            getValueMethod.setAccessible(true);
            Map<String, String> updatedAttributes = new HashMap<>();
            for (String key : authoritativeDirectory.getKeys()) {
                String value = authoritativeDirectory.getValue(key);
                if ("ldap.password".equals(key)) {
                    value = optionallyDecryptLdapPassword(value);
                }
                updatedAttributes.put(key, value);
            }
            authoritativeDirectory.setAttributes(updatedAttributes);
        } catch (NoSuchMethodException e) {
            // Both failures are logged, and the directory is returned as it was obtained.
            log.warn("Problem getting 'ldap.password' from RemoteDirectory");
        } catch (Exception e) {
            log.warn("Problem decrypting 'ldap.password' from RemoteDirectory");
        }
        return authoritativeDirectory;
    }

    @Override
    public Principal authenticateWithProduct(HttpServletRequest req, HttpServletResponse res, Principal user) {
        // Runs before the event and the session attributes; the later getSession calls work on
        // whatever session remains after it.
        seraphLikeInvalidateSession(req);
        publishBeforeUserAuthenticateEvent(user, req.getSession());

        // Stores the principal under the default-authenticator user key and clears the logged-out
        // marker for the same session.
        req.getSession().setAttribute("seraph_defaultauthenticator_user", user);
        req.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", null);
        // Recording failures are logged inside the call and do not stop the login.
        registerSuccessfulLoginInLoginStore(user);
        return user;
    }

    private void publishBeforeUserAuthenticateEvent(Principal user, HttpSession session) {
        // Runs only for versions accepted by hasBeforeUserAuthenticateSupport; the event class
        // comes from the parent loader and is built with the user name as the sole argument.
        if (hasBeforeUserAuthenticateSupport()) {
            try {
                ClassLoader loader = getClass().getClassLoader().getParent();
                Class<?> eventClass = loader.loadClass("com.atlassian.jira.event.user.BeforeUserAuthenticate");
                Constructor<?>[] constructors = eventClass.getConstructors();
                // Uses the first public constructor; if its signature does not fit, the resulting
                // exception is logged and the login goes on without the event.
                Object event = constructors[0].newInstance(user.getName());
                eventPublisher.publish(event);
            } catch (Exception e) {
                log.warn("Unable to publish BeforeUserAuthenticate event during Jira login", e);
            }
        }
    }

    private void registerSuccessfulLoginInLoginStore(Principal user) {
        // Does nothing when the constructor could not resolve both the method and the component.
        if (recordLoginMethod != null && loginComponent != null) {
            try {
                Object applicationUser;
                if (useApplicationUser && fromUser != null) {
                    // Static call with a null target that converts the crowd principal into an
                    // ApplicationUser.
                    applicationUser = fromUser.invoke(null, user);
                } else {
                    applicationUser = user;
                }
                // The boolean argument true marks the attempt as successful.
                recordLoginMethod.invoke(loginComponent, applicationUser, true);
            } catch (Exception e) {
                log.warn("Failed invoking JIRA LoginStore.recordLoginAttempt with the following exception {}", e.getMessage());
            }
        }
    }

    @Override
    public String getStandardAuthenticatorClassName() {
        return "com.atlassian.jira.security.login.JiraSeraphAuthenticator";
    }

    @Override
    public String getUserManagerLink() {
        return "/secure/admin/user/UserBrowser.jspa";
    }

    @Override
    public String getLoginPage() {
        return "/secure/Dashboard.jspa";
    }

    @Override
    public String getLogoutPage() {
        return "/secure/Logout!default.jspa";
    }

    @Override
    public int getDefaultApiServerPort() {
        return 5501;
    }

    /**
     * A Crowd request is a Basic-authenticated call to the user management REST API whose header value has no colon.
     */
    @Override
    public boolean isJiraCrowdRequest(HttpServletRequest req) {
        String internalPath = HttpUrlUtils.getInternalPath(req);
        String authHeader = req.getHeader("Authorization");
        boolean isJiraCrowdAuth = StringUtils.startsWith(authHeader, "Basic ") && !StringUtils.contains(authHeader, ":");
        // Option.of covers a null internal path, which yields false.
        return isJiraCrowdAuth && Option.of(internalPath).map(path -> path.startsWith("/rest/usermanagement/1/")).getOrElse(false);
    }

    @Override
    public void setRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username) {
        RemembermeUtils.setRememberMeCookie(request, response, username);
    }

    @Override
    public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
        return user.getValue("login.lastLoginMillis");
    }

    @Override
    public String getDefaultAdminGroupName() {
        // Returns the name only when a group with exactly that name exists, and null otherwise, so
        // callers must handle absence.
        if (getAllGroups().stream().anyMatch(group -> group.getName().equals("jira-administrators"))) {
            return "jira-administrators";
        }
        return null;
    }

    @Override
    public boolean shouldCheckUserAccess() {
        return true;
    }

    public boolean hasBeforeUserAuthenticateSupport() {
        // A missing major or minor makes its checks false: "8.22" and "9.0" pass, "8.21" fails,
        // and an unparsed version reports no support.
        Version version = new Version(applicationProperties.getVersion());
        boolean isJiraVersion8 = version.getMajor().map(m -> m == 8).getOrElse(false);
        boolean isJiraHigherThan8 = version.getMajor().map(m -> m > 8).getOrElse(false);
        boolean isJiraMinor22OrHigher = version.getMinor().map(m -> m >= 22).getOrElse(false);
        return isJiraHigherThan8 || (isJiraVersion8 && isJiraMinor22OrHigher);
}

@Override
public boolean isSyncDirCompatible() {
    // Only 8.14 and an 8 without a readable minor fail: 7.x, 8.13, 8.15 and 9.x pass, and an
    // unreadable major gives false.
    Version version = new Version(applicationProperties.getVersion());
    boolean isJiraVersionLowerThan8 = version.getMajor().map(m -> m < 8).getOrElse(false);
    boolean isJiraVersion8 = version.getMajor().map(m -> m == 8).getOrElse(false);
    boolean isJiraHigherThan8 = version.getMajor().map(m -> m > 8).getOrElse(false);
    boolean isJiraMinorLowerThan14 = version.getMinor().map(m -> m < 14).getOrElse(false);
    boolean isJiraMinor15OrHigher = version.getMinor().map(m -> m >= 15).getOrElse(false);

    return isJiraVersionLowerThan8 || isJiraHigherThan8 || (isJiraVersion8 && isJiraMinorLowerThan14) ||
            (isJiraVersion8 && isJiraMinor15OrHigher);
}

private boolean addUserdetailsInAnonymousJiraComment(FilterChain chain, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    if (kerbConfManager.isUserdetailsInCommentsEnabled()) {
        // When a crowd user named by usernameAnonymousUser exists, the value becomes "[Display
        // Name|mailto:email]" markup; otherwise the raw name is kept, and null stays null.
        String userdetails = (String) req.getAttribute("usernameAnonymousUser");

        if (userdetails != null) {
            User user = crowdService.getUser(userdetails);
            if (user != null) {
                userdetails = "[" + user.getDisplayName() + "|mailto:" +
                        user.getEmailAddress() + "]";
            }
            log.debug("Adding user details to anonymous comment: " + userdetails);
        }

        // Clears lockout_timestamp from the session before the wrapped request continues.
        req.getSession().removeAttribute("lockout_timestamp");

        // The last argument is true for the REST comment endpoint and false for the form post.
        chain.doFilter(new UserdetailsInCommentRequestWrapper(req, userdetails, HttpUrlUtils.getInternalPath(req).matches(COMMENT_REST_URL)), new StatusPreservableHeaderAwareResponse(res));
        // Returning true tells dispatchToLogin the request was handled, so none of its other cases
        // run.
        return true;
    } else {
        // When the feature is off, dispatchToLogin falls through to its other cases.
        return false;
    }
}

@Override
public List<String> getUserProfileKeys() {
    // No profile keys are exposed: the list is empty, the setter below does nothing, and the
    // getter returns an empty string.
    return List.empty();
}

@Override
public void setUserProfileValue(String username, String key, String value) {
}

@Override
public String getUserProfileValue(String username, String key) {
    return "";
}

@Override
public void setUserProfilePicture(String username, String url) {
    // Always throws for every call.
    throw new NotImplementedError("Awaiting investigation of security features in Atlassian products.");
}

/**
 * Holds a user name and, once invoke() has run, whether that user has the global administer
 * permission and any application role; both flags stay false until then.
 */
public static class CanUseStatus {
    private final ApplicationUser user;
    private boolean hasGlobalAdminPermission;
    private boolean hasAnyRole;

    public CanUseStatus(String username) {
        this.user = createApplicationUser(username);
    }

    @NotNull
    private ApplicationUser createApplicationUser(String userName) {
        // Builds a minimal user from the name alone: key, username and name all equal it, the
        // directory id is 0, it is active, and email, display name, directory user and id are
        // null.
        return new ApplicationUser() {
            @Override
            public String getKey() {
                return userName;
            }

            @Override
            public String getUsername() {
                return userName;
            }

            @Override
            public String getName() {
                return userName;
            }

            @Override
            public long getDirectoryId() {
                return 0;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public String getEmailAddress() {
                return null;
            }

            @Override
            public String getDisplayName() {
                return null;
            }

            @Override
            public User getDirectoryUser() {
                return null;
            }

            @Override
            public Long getId() {
                return null;
            }
        };
    }

    public boolean hasGlobalAdminPermission() {
        return hasGlobalAdminPermission;
    }

    public boolean hasAnyRole() {
        return hasAnyRole;
    }

    /**
     * The context class loader is switched to the one that loaded GlobalPermissionManager for the
     * checks and restored in finally, even when a lookup or check throws.
     */
    public CanUseStatus invoke() {
        Thread currentThread = Thread.currentThread();
        ClassLoader oldCcl = currentThread.getContextClassLoader();
        try {
            GlobalPermissionManager globalPermissionManager = ComponentLocator.getComponent(GlobalPermissionManager.class);
            currentThread.setContextClassLoader(GlobalPermissionManager.class.getClassLoader());
            hasGlobalAdminPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user);

            ApplicationRoleManager applicationRoleManager = ComponentLocator.getComponent(ApplicationRoleManager.class);
            hasAnyRole = applicationRoleManager.hasAnyRole(user);
        } finally {
            currentThread.setContextClassLoader(oldCcl);
        }
        // Returns itself so a call can chain, as in new CanUseStatus(name).invoke().hasAnyRole().
        return this;
    }
}

@Override
public boolean isRestPathInternalAtlassianFunctionality(HttpServletRequest request) {
    // Adds the Jira field, remote-link, remote-event and gadget REST prefixes to the base class's
    // set.
    return super.isRestPathInternalAtlassianFunctionality(request)
            || StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/api/2/field")
            || StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/remote-link-aggregation")
            || StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/remote-event-consumer")
            || StringUtils.startsWith(HttpUrlUtils.getInternalPath(request), "/rest/gadgets");
}

@Override
public boolean shouldEnableHardRedirect(HttpServletRequest req) {
    // Without an identity provider manager, the base decision is used as it is.
    if (idpConfManager == null) {
        return super.shouldEnableHardRedirect(req);
    }
    String internalPath = HttpUrlUtils.getInternalPath(req);
    boolean anyJsmUsingInstant = false;
    // Stops at the first enabled provider whose JSM redirect policy is HARD; disabled providers
    // are skipped.
    Iterator<IdpConfiguration> idps = idpConfManager.getIdentityProviders().iterator();
    while(idps.hasNext() && !anyJsmUsingInstant) {
        IdpConfiguration idp = idps.next();
        if(idp.isEnabled()) {
            anyJsmUsingInstant = idp.getJsmRedirectProperties().getRedirectPolicy() == IdpConfiguration.RedirectPolicy.HARD;
        }
    }

    // Service Desk logins need the base condition, JSM login enabled and a HARD provider all at
    // once, while other paths use the base decision alone.
    if (isJSMServiceDesk(internalPath)) {
        return super.shouldEnableHardRedirect(req) && idpConfManager.isLoginEnabledForJSM() && anyJsmUsingInstant;
    } else {
        return super.shouldEnableHardRedirect(req);
    }
}

@Override
public IdpConfiguration getInstantRedirectProvider(HttpServletRequest req, HttpServletResponse resp, SSOScriptLoginHookCondition loginScriptCondition) {
    if (isJSMServiceDesk(req)) {
        // A provider is returned directly only when exactly one has the HARD JSM policy; with none
        // or several, the base class chooses.
        if (shouldEnableHardRedirect(req) || !shouldLoginManually(req, resp)) {
            java.util.List<IdpConfiguration> jsmHardRedirectIdps = idpConfManager.getProvidersByJsmRedirectPolicy(IdpConfiguration.RedirectPolicy.HARD);
            if (jsmHardRedirectIdps.size() == 1) {
                return jsmHardRedirectIdps.get(0);
            }
        }
    }
    return super.getInstantRedirectProvider(req, resp, loginScriptCondition);
}

}
