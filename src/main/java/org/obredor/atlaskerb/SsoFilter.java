/*
 * Decides, for each request, whether to start single sign-on. A request passes on untouched unless
 * four conditions hold: authentication may be attempted, federated SSO is on, the host adapter
 * does not ask for a manual login, and the page is mapped. Such a request goes to the provider the
 * adapter names for an instant redirect. A SAML provider gets a redirect to the service provider
 * login URL, and an OIDC provider gets a redirect to the authorization URL from InitiateOidcLogin.
 * With no provider, or when the OIDC start fails, the adapter dispatches to the product's login.
 */
package org.obredor.atlaskerb;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogin;
import org.obredor.atlaskerb.identityproviders.oidc.OidcDataCache;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.ServiceProviderFactory;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

/**
 * Single sign-on in front of the product's pages. An anonymous request for a page the host adapter
 * maps goes at once to the provider the adapter names, otherwise to the product's login; all other
 * requests pass on untouched.
 */
public class SsoFilter implements Filter {

    private final HostApp hostApp;
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    private final AuthenticationController authenticationController;
    private final ApplicationProperties applicationProperties;
    private final OidcDataCache oidcDataCache;
    private final OidcLibWrapper oidcLibWrapper;

    @Inject
    public SsoFilter(HostAppFactory hostAppFactory,
                     IdpConfManager idpConfManager,
                     KerbConfManager kerbConfManager,
                     @ComponentImport AuthenticationController authenticationController,
                     @ComponentImport ApplicationProperties applicationProperties,
                     OidcDataCache oidcDataCache,
                     OidcLibWrapper oidcLibWrapper) {
        // The adapter is taken once here and serves every request.
        this.hostApp = hostAppFactory.getInstance();
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
        this.authenticationController = authenticationController;
        this.applicationProperties = applicationProperties;
        this.oidcDataCache = oidcDataCache;
        this.oidcLibWrapper = oidcLibWrapper;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        // The checks short-circuit left to right, so shouldLoginManually and isMapped run only
        // once authentication may be attempted and federated SSO is on.
        if (!authenticationController.shouldAttemptAuthentication(req) || !idpConfManager.isFederatedSsoEnabled()
                || hostApp.shouldLoginManually(req, resp) || !isMapped(req)) {
            chain.doFilter(req, resp);
            return;
        }
        IdpConfiguration idp = hostApp.getInstantRedirectProvider(req, resp, null);
        // A null provider means no instant redirect for this request, so the product's login
        // handles it.
        if (idp == null) {
            hostApp.dispatchToLogin(req, resp, chain);
            return;
        }
        // The target is computed once and sent to either protocol, so the login can return to the
        // page asked for.
        String target = hostApp.getRedirectTarget(req);
        if (idp.isSaml()) {
            // Only SAML providers with this option also keep the target in the session; the query
            // parameter is sent in every case.
            if (((SamlIdpConfiguration) idp).isInstantLoginUrlInSession()) {
                req.getSession().setAttribute(ServiceProviderFactory.INSTANT_LOGIN_TARGET_URL, target);
            }
            // A target of "/browse/X-1" is sent as target=%2Fbrowse%2FX-1.
            resp.sendRedirect(idpConfManager.getServiceProviderLoginUrl(req, idp.getId()) + "?target=" + HttpUrlUtils.urlEncode(target));
            return;
        }
        // A provider that is not SAML is handled as OIDC, with the callback URL taken from
        // ResumeOidcLoginServlet.
        InitiateOidcLogin.OidcLoginResult login = InitiateOidcLogin.run((OidcIdpConfiguration) idp, idpConfManager,
                ResumeOidcLoginServlet.getCallbackUrl(applicationProperties), target, null, oidcDataCache, null, oidcLibWrapper, false);
        if (login.isSuccess()) {
            resp.sendRedirect(login.getAuthorizationUrl());
        } else {
            // The provider cannot be reached: the product's own login remains.
            hostApp.dispatchToLogin(req, resp, chain);
        }
    }

    /**
     * A page with a login form, or a preemptively protected page when the plug-in requires a login
     * there or the product lets no anonymous visitor in anyway.
     */
    private boolean isMapped(HttpServletRequest req) {
        // A page mapped by path always counts. A preemptively protected page counts only when
        // require-login is on or public access is off, so with require-login off and public access
        // on it passes anonymously.
        return hostApp.isRequestMapped(req, HttpUrlUtils.getInternalPath(req))
                || (hostApp.isPreemptiveRequestMapped(req) && (kerbConfManager.isRequireLoginEnabled() || !hostApp.isPublicAccessEnabled()));
    }

    /**
     * There is nothing held here to release.
     */
    @Override
    public void destroy() {
    }
}
