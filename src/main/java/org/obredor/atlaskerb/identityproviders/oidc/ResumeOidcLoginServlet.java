/*
 * Finishes an OpenID Connect login when the identity provider redirects back, and either signs the
 * user into the host application or records and shows a test result. doGet checks the state and
 * code parameters and restores the pending login data saved under that state. It then resumes the
 * OIDC exchange through OidcLibWrapper, reads the profile JSON, and evaluates it with
 * OidcResponseEvaluator. For real logins, performAtlassianLogin resolves or creates the account in
 * the just-in-time directory, updates profile values and group memberships, and opens a product
 * session. Failures along the way are gathered into one error list and rendered as a single error
 * page.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.RemoteCrowdDirectory;
import com.atlassian.crowd.directory.SynchronisableDirectoryProperties;
import com.atlassian.crowd.directory.loader.DbCachingRemoteDirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.kantegasso.oidc.OidcData;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.IOException;
import java.net.URI;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.GroupEvaluation;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluator;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.util.ErrorPageRenderer;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.atlaskerb.websudo.WebSudoServlet;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResumeOidcLoginServlet extends HttpServlet {

    public static final String SESSION_IDENTIFICATION_KEY = "sessionIdentification";
    /**
     * Path of this servlet below the application base URL, used both to build the callback URL and
     * to spot a target URL that points back at this callback.
     */
    private static final String RELATIVE_SERVLET_URL = "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin/callback";
    private static final Logger log = LoggerFactory.getLogger(ResumeOidcLoginServlet.class);

    private final ApplicationProperties applicationProperties;
    private final KerbConfManager kerbConfManager;
    private final UserManager userManager;
    private final OidcDataCache oidcDataCache;
    private final IdpConfManager idpConfManager;
    private final HostApp hostApp;
    private final AuditLogFacade auditLogFacade;
    private final OidcResponseEvaluator responseEvaluator;
    private final ConnectorConfManager connectorConfManager;
    private final OidcLibWrapper oidcLibWrapper;
    private final String USERNAME_ATTR = ServiceProviderSpi.class.getName() + "_username";
    private final SafeRedirect safeRedirect;
    private final ErrorPageRenderer errorPageRenderer;

    @Inject
    public ResumeOidcLoginServlet(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport final UserManager userManager,
            final OidcDataCache oidcDataCache,
            final IdpConfManager idpConfManager,
            final AuditLogFacade auditLogFacade,
            final KerbConfManager kerbConfManager,
            final OidcResponseEvaluator oidcResponseEvaluator,
            final ConnectorConfManager connectorConfManager,
            final SafeRedirect safeRedirect,
            final HostAppFactory hostAppFactory,
            final OidcLibWrapper oidcLibWrapper,
            final ErrorPageRenderer errorPageRenderer) {
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.oidcDataCache = oidcDataCache;
        this.idpConfManager = idpConfManager;
        this.kerbConfManager = kerbConfManager;
        this.auditLogFacade = auditLogFacade;
        this.connectorConfManager = connectorConfManager;
        this.responseEvaluator = oidcResponseEvaluator;
        this.safeRedirect = safeRedirect;
        // The host application adapter is resolved once here and shared by every request this
        // servlet handles.
        this.hostApp = hostAppFactory.getInstance();
        this.oidcLibWrapper = oidcLibWrapper;
        this.errorPageRenderer = errorPageRenderer;
    }

    /**
     * Builds the absolute callback URL from the host's configured base URL, so it follows that
     * setting rather than the incoming request's host.
     */
    public static String getCallbackUrl(ApplicationProperties applicationProperties) {
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
        return getCallbackUrl(baseUrl);
    }

    public static String getCallbackUrl(String baseUrl) {
        // Plain string concatenation, so a base URL ending in "/" gives a double slash before
        // "plugins". URI.create throws IllegalArgumentException when the joined text is not valid
        // URI syntax, for example if it contains a space.
        return URI.create(baseUrl + RELATIVE_SERVLET_URL).toString();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        List<String> errors = new ArrayList<>();

        String state = req.getParameter("state");
        String code = req.getParameter("code");
        String error = req.getParameter("error");
        String errorDescription = req.getParameter("error_description");

        // A success response needs both state and code; if either is blank, control falls to the
        // IdP error branch below, even when no error parameter was sent.
        if (!StringUtils.isBlank(state) && !StringUtils.isBlank(code)) {
            // Looks up the saved login data by state and keeps it only if the state stored inside
            // the OIDC data equals the request's state. A wrapper with no stored "state" value
            // counts as a mismatch and is dropped.
            Option<OidcDataWrapper> maybeOidcResumeDataWrapper = oidcDataCache.pop(state)
                    .filter(oidcDataWrapper -> oidcDataWrapper.getOidcData()
                            .get("state")
                            .map(restoredState -> restoredState.equals(state))
                            .getOrElse(false)
                    );
            if (maybeOidcResumeDataWrapper.isEmpty()) {
                errorPageRenderer.renderError(Response.Status.BAD_REQUEST,
                        ErrorUtils.createErrorMessage(" KSSO-CIK2G41VZA", "Unable to resume login. Try logging in again."),
                        null,
                        resp);
                return;
            }
            OidcDataWrapper oidcResumeDataWrapper = maybeOidcResumeDataWrapper.get();
            OidcData oidcResumeData = oidcResumeDataWrapper.getOidcData();
            String idpConfigurationId = oidcResumeDataWrapper.getIdpId();
            String targetUrl = oidcResumeDataWrapper.getTargetUrl();
            boolean isTest = oidcResumeDataWrapper.isTest();
            // The saved IdP id is cast to the OIDC configuration type; every later step relies on
            // this object, including the test-result recording in the failure branches.
            OidcIdpConfiguration idpConfiguration = (OidcIdpConfiguration) idpConfManager.getIdentityProviderById(idpConfigurationId);

            // peekLeft only adds side effects, logging the failure and, in test mode, recording it
            // against the IdP configuration. The Either itself passes through unchanged, so the
            // Left check below still decides the response.
            Either<String, OidcData> maybeResumed = oidcLibWrapper.resume(oidcResumeData, state, code)
                    .peekLeft(leftMessage -> {
                        ErrorUtils.KssoError kssoError = ErrorUtils.createKssoError("KSSO-I54BMS31JV", "Failed OIDC resume login: " + leftMessage);
                        log.error(kssoError.asMessage());
                        if (isTest) {
                            TestUtils.recordTestFailedAfterResponse(
                                    idpConfiguration,
                                    idpConfManager,
                                    oidcResumeData,
                                    kssoError,
                                    ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                            .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-TP7XLL997P", "Error recording test result: " + throwable.getMessage()), throwable));
                        }
                    });

            // A test run shows the recorded test result page instead of an error page, so an
            // administrator testing the IdP sees the failure in the test view.
            if (maybeResumed.isLeft()) {
                if (isTest) {
                    TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
                } else {
                    String message = ErrorUtils.createErrorMessage("KSSO-I54BMS31JV", "Failed OIDC resume login: " + maybeResumed.getLeft());
                    errorPageRenderer.renderError(Response.Status.BAD_REQUEST, message, null, resp);
                }
                return;
            }

            // From here on, the resumed data is used and not the saved data, because the profile
            // and the id_token come from the finished exchange.
            OidcData oidcDataAfterResume = maybeResumed.get();
            Option<JSONObject> maybeProfileJson = oidcDataAfterResume.getProfile();
            // An empty profile ends the flow: the error is logged, recorded in test mode, and
            // rendered with 400.
            if (maybeProfileJson.isEmpty()) {
                ErrorUtils.KssoError kssoError = ErrorUtils.createKssoError("KSSO-5B9PSJG932", "profile is empty.");
                log.error(kssoError.asMessage());
                if (isTest) {
                    TestUtils.recordTestFailedAfterResponse(
                            idpConfiguration,
                            idpConfManager,
                            maybeResumed.get(),
                            kssoError,
                            ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                    .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-PS9T75D3O2", "Error recording test result: " + throwable.getMessage()), throwable));
                    TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
                } else {
                    errorPageRenderer.renderError(Response.Status.BAD_REQUEST, kssoError.asMessage(), null, resp);
                }
                return;
            }
            JSONObject profileJson = maybeProfileJson.get();

            // Username, name, surname, email and name mapping attributes all come from the IdP
            // configuration. The result carries the resolved principal, user directory, user
            // recipe, domain checks and group evaluation that performAtlassianLogin reads later.
            OidcResponseEvaluationResult evaluationResult = responseEvaluator.evaluate(
                    idpConfiguration,
                    profileJson,
                    idpConfiguration.getUsernameAttributePriority(),
                    idpConfiguration.getCustomNameAttribute(),
                    idpConfiguration.getCustomGivenNameAttribute(),
                    idpConfiguration.getCustomSurnameAttribute(),
                    idpConfiguration.getNameAttributeMapping(),
                    idpConfiguration.getCustomEmailAttribute(),
                    true);

            if (evaluationResult.isFailed()) {
                ErrorUtils.KssoError kssoError = ErrorUtils.createKssoError("KSSO-W7OR4T3R8R", "Response evaluation failed: " + evaluationResult.getErrorMessage());
                log.error(kssoError.asMessage());
                if (isTest) {
                    // In test mode a failed evaluation is stored twice: once as an OIDC test
                    // result copied from the evaluation with the error message and code replaced,
                    // together with the profile JSON, and once through the generic test failure
                    // recorder.
                    idpConfManager.recordOidcTestResult(
                            idpConfigurationId,
                            state,
                            OidcResponseEvaluationResult.Builder.of(evaluationResult)
                                    .setErrorMessage(kssoError.asMessage())
                                    .setCode(ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                                    .build(),
                            profileJson);
                    TestUtils.recordTestFailedAfterResponse(idpConfiguration,
                            idpConfManager,
                            maybeResumed.get(),
                            kssoError,
                            ResponseEvaluationCode.FAILED_OIDC_RESUME_LOGIN)
                    .onFailure(throwable -> log.warn(ErrorUtils.createErrorMessage("KSSO-9G5KATZURV", "Error recording test result: " + throwable.getMessage()), throwable));
                    TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
                } else {
                    errorPageRenderer.renderError(Response.Status.BAD_REQUEST, kssoError.asMessage(), null, resp);
                }
                return;
            }

            // A successful test run never logs the user in. It stores the evaluation, records the
            // test procedure with the evaluation's code, and renders the test result page.
            if (isTest) {
                idpConfManager.recordOidcTestResult(idpConfigurationId, state, evaluationResult, profileJson);
                TestUtils.recordTestProcedureAfterResponse(idpConfiguration, idpConfManager, maybeResumed.get(), evaluationResult.getCode());
                TestUtils.renderTestResult(req, resp, idpConfiguration, idpConfManager, userManager, state);
            } else {
                performAtlassianLogin(oidcDataAfterResume, profileJson, targetUrl, evaluationResult, idpConfiguration, req, resp);
            }
            return;
        } else {
            // error from IdP
            if (error != null) {
                // The IdP's error code and error_description are collected in that order, so
                // error=access_denied with error_description=denied is shown as "access_denied;
                // denied".
                errors.add(error);
            }
            if (errorDescription != null) {
                errors.add(errorDescription);
            }
            // Used only when neither error parameter came back, for example a callback that has a
            // state but no code.
            if (errors.isEmpty()) {
                errors.add(ErrorUtils.createErrorMessage("KSSO-B7O6HYJBLH", "Did not retrieve a valid state and code pair from OpenID Connect provider."));
            }
        }

        // All collected messages are joined into one entry, so the page shows a single line rather
        // than one line per message.
        errorPageRenderer.renderErrors(Response.Status.BAD_REQUEST, Collections.singletonList(StringUtils.join(errors, "; ")), null, resp);
    }

    private void performAtlassianLogin(OidcData oidcData,
                                       JSONObject profileJson,
                                       String requestedUrl,
                                       OidcResponseEvaluationResult evaluationResult,
                                       OidcIdpConfiguration idpConfiguration,
                                       HttpServletRequest req,
                                       HttpServletResponse resp) throws IOException {
        // Checks append to this list instead of returning at once. Most paths that neither
        // redirect nor return fall through to the single error page rendered at the end of the
        // method.
        List<String> errors = new ArrayList<>();

        // Verify license
        if (!idpConfManager.isLicenseValid()) {
            // An invalid license stops the login before any user lookup or change, and the
            // requested URL is passed along to the error page.
            errorPageRenderer.renderError(Response.Status.UNAUTHORIZED, "Obredor SSO Plugin license is not valid. Please contact your administrator.", requestedUrl, resp);
            return;
        }

        // May be null when the evaluator found no existing account; the JIT steps below may
        // replace it with a newly created or reactivated entry.
        PrincipalEntry principalEntry = evaluationResult.getResolvedPrincipalEntry();

        AttributeInfo configuredUsernameAttribute = evaluationResult.getConfiguredUsernameAttributeInfo();
        // A missing configured username attribute is tolerated only if the profile has a
        // preferred_username claim; otherwise the login fails here.
        if (configuredUsernameAttribute == null && !profileJson.has("preferred_username")) {
            errors.add("The response did not contain the expected OIDC username attribute");
        } else if (evaluationResult.isUserDomainRejected()) {
            // A null domain means the username had no domain part at all, which gets its own
            // message and audit entry.
            String userDomain = evaluationResult.getUserDomain();
            if (userDomain != null) {
                errors.add("Identity provider does not allow logging in users from domain @" + userDomain);
                auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Identity provider does not allow logging in users from domain");
            } else {
                errors.add("Identity provider configuration restricts login to usernames with a known domain. The authenticated username does not end with a domain");
                auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Identity provider configuration restricts login to usernames with a known domain. The authenticated username does not end with a domain");
            }
        } else {
            // The username the evaluator searched for is used for group evaluation, user creation,
            // profile updates and anonymous browsing sessions.
            String username = evaluationResult.getSearchedUsername();

            // Get the groups assertion
            Set<String> idpGroupParameters = idpConfiguration.getIdpGroupsAttributes();
            // Values are merged across all configured group attributes and duplicates collapse in
            // the set. For example, {"groups":["dev",7],"roles":["dev"]} yields {"dev","7"},
            // because each array element is turned into text with toString.
            Set<String> appGroupAssertions = new HashSet<>();
            for (String groupParameter : idpGroupParameters) {
                try {
                    // getJSONArray throws JSONException when the attribute is absent or not an
                    // array, so such attributes add nothing, as the catch below handles.
                    appGroupAssertions.addAll(profileJson.getJSONArray(groupParameter).toList().stream()
                            .map(Object::toString)
                            .collect(Collectors.toList()));
                } catch (JSONException e) {
                    // skip attributes that are missing or not arrays
                }
            }

            // When all incoming groups are created, the auto groups are evaluated; otherwise only
            // the managed groups are.
            List<ManagedGroup> managedOrAutoGroups = (idpConfiguration.isCreateAllIncomingGroups()) ? idpConfiguration.getAutoGroups() : idpConfiguration.getManagedGroups();
            // Works on the result's group evaluation object, the same one that createUser and
            // updateGroupMemberships read afterwards, so this call must come before both.
            responseEvaluator.evaluateGroups(
                    username,
                    managedOrAutoGroups,
                    appGroupAssertions,
                    evaluationResult.getGroupEvaluation(),
                    idpConfiguration.isCreateAllIncomingGroups(),
                    false
            );

            // The recipe holds the username, name and email values that createUser and the update
            // step use to build or refresh the account.
            UserRecipe userRecipe = evaluationResult.getUserRecipe();

            // Without a usable JIT directory, no account can be created or updated, and the else
            // branch below handles that case.
            Optional<Directory> jitDirectory = hostApp.findJitDirectory(idpConfiguration.getJitDirectory());
            if (jitDirectory.isPresent()) {
                if (principalEntry == null) {
                    if (idpConfiguration.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE) {
                        // createUser is given null as the existing entry, so it returns either a
                        // FOUND entry for the new account or null.
                        principalEntry = createUser(jitDirectory.get(), idpConfiguration, errors, evaluationResult, null, userRecipe, username);
                    } else {
                        // Support for Authenticated Anonymous Browsing
                        // When user did not have an account it is still authenticated with IdP, so continue to the application
                        if (idpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                            // With no account and no creation allowed, anonymous browsing lets an
                            // IdP-verified user continue without an account; the method returns
                            // after setting up that session.
                            addAuthenticatedAnonymousBrowsingSession(idpConfiguration, req, resp, username, requestedUrl);
                            return;
                        }
                        errors.add(String.format("Account not found in %s for username %s using OIDC", applicationProperties.getDisplayName(), username));
                        auditLogFacade.loginFailed(username, "OIDC", "Account not found in " + applicationProperties.getDisplayName());
                    }
                } else if (userExistInJITDirectory(jitDirectory.get(), evaluationResult)) {
                    // We found an active or inactive user. Update user name and activate if enabled
                    if ((principalEntry.getUserState() == PrincipalEntry.UserState.FOUND
                            || principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE)
                            && (idpConfiguration.getUserUpdateNamePolicy() == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME
                            || idpConfiguration.getUserUpdateEmailPolicy() == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL
                            || idpConfiguration.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE)) {
                        // Runs only for an account found in the JIT directory whose state is FOUND
                        // or INACTIVE, and only if at least one of the name, email or activation
                        // update policies is on.
                        responseEvaluator.updateUser(evaluationResult.getUserProfile(), jitDirectory.get(), errors, userRecipe, idpConfiguration.getUserUpdateNamePolicy(), idpConfiguration.getUserUpdateEmailPolicy(), idpConfiguration.getUserActivatePolicy(), principalEntry.getUserState(), IdpConfiguration.SSOProtocol.OIDC);

                        // Once activation is applied, the entry is rebuilt as FOUND so the later
                        // state checks allow login instead of reporting the user as inactive.
                        if (idpConfiguration.getUserActivatePolicy() == IdpConfiguration.UserActivatePolicy.ACTIVATE) {
                            Principal p = principalEntry.getPrincipal().get();
                            principalEntry = new PrincipalEntry(p, PrincipalEntry.UserState.FOUND);
                        }
                    }
                }

                // Copies profile values whenever creation, name update or email update is enabled.
                // Each key in the profile key map is paired with an OIDC data field; blank
                // mappings and fields missing from the OIDC data are skipped. For example,
                // {"phone":"phone_number","dept":""} sets only phone, and only if the data holds
                // phone_number. This also runs when user creation failed.
                Option.of(idpConfiguration)
                        .filter(idp -> idp.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE
                                || idp.getUserUpdateNamePolicy() == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME
                                || idp.getUserUpdateEmailPolicy() == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL)
                        .peek(idp -> HashMap.ofAll(idp.getUserProfileKeyMap())
                                .filterValues(StringUtils::isNotBlank)
                                .mapValues(oidcData::get)
                                .filterValues(Option::isDefined)
                                .mapValues(Option::get)
                                .forEach((key, value) -> hostApp.setUserProfileValue(username, key, value))
                        );
            } else {
                // Support for Authenticated Anonymous Browsing
                // When user did not have an account it is still authenticated with IdP, so continue to the application
                if (idpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                    // The same anonymous browsing fallback as above, for a configuration that
                    // names no usable JIT directory.
                    addAuthenticatedAnonymousBrowsingSession(idpConfiguration, req, resp, username, requestedUrl);
                    return;
                }

                // The error is only recorded; an account that already exists can still log in
                // below, and in that case the list is never rendered.
                errors.add("Count not create or update user with Just-in-time provisioning (JIT). JIT directory is not specified.");
                // continue on purpose to inspect if user is already created
            }

            // If we are able to read the user
            if (principalEntry != null && principalEntry.getPrincipal().isPresent()) {
                // An entry whose principal is absent is treated like a missing account and takes
                // the else branch at the end.
                Principal principal = principalEntry.getPrincipal().get();

                // Log user into remote Crowd directory, when appropriate
                Directory userDirectory = evaluationResult.getResolvedUserDirectory();
                // Only users from a remote Crowd directory get the extra remote authentication
                // step; a failure there renders a 401 at once and stops.
                if (userDirectory != null && userDirectory.getType() == DirectoryType.CROWD) {
                    try {
                        authenticateUserInCrowdSSO(principal, userDirectory);
                    } catch (OperationFailedException e) {
                        errorPageRenderer.renderError(Response.Status.UNAUTHORIZED,
                                "Failed to authenticate user in remote Crowd directory",
                                requestedUrl,
                                resp);
                        auditLogFacade.loginFailed(principal.getName(), "OIDC", "Failed to authenticate user in remote Crowd directory.");
                        return;
                    }
                }

                // Update user group membership
                if (!updateGroupMemberships(evaluationResult, principal, idpConfiguration, username)) {
                    // A failed group update blocks the session, because this branch skips the
                    // login block and falls through to the error page.
                    errors.add("Failed updating group memberships for user");
                    auditLogFacade.loginFailed(principal.getName(), "OIDC", "Failed updating group memberships for user.");
                    // continue on purpose
                } else {
                    // Only FOUND accounts publish the authenticated event and can get a session;
                    // an INACTIVE account ends in the error list below.
                    boolean isPrincipalFound = principalEntry.getUserState() == PrincipalEntry.UserState.FOUND;
                    if (isPrincipalFound) {
                        hostApp.publishUserAuthenticatedEvent(principalEntry.getPrincipal().get());
                    }
                    // The host application decides whether this principal may use the product, for
                    // example whether it has application access.
                    boolean canLogin = hostApp.canLogin(principal, req);

                    // Authenticate with Jira/Confluence and obtain a session
                    if (canLogin && isPrincipalFound) {
                        // Session attributes are written before the product session is created;
                        // the stored id token, username and IdP id are read by other parts of the
                        // plugin.
                        CookieUtil.setLastIdpAccountCookie(idpConfiguration.getId(), req, resp);
                        // Requires the resumed OIDC data to contain an id_token, since the Option
                        // is read with get and throws when empty.
                        req.getSession().setAttribute("ksso.oidc.idtoken", oidcData.get("id_token").get());
                        req.getSession().setAttribute("ksso.oidc.session.user", username);
                        req.getSession().setAttribute("ksso.oidc.idp.id", idpConfiguration.getId());
                        hostApp.authenticateWithProduct(req, resp, principal);
                        WebSudoServlet.setForcedAuthSessionId(req, idpConfiguration.getId()); // store the forced auth id in the session

                        // The remember-me cookie is set only when the global setting allows it,
                        // after the product session exists.
                        if (kerbConfManager.isRemembermeCookieEnabled()) {
                            hostApp.setRememberMeCookie(req, resp, principal.getName());
                        }

                        // Forward to ultimate destination
                        if (!StringUtils.isBlank(requestedUrl)) {
                            // If the target is this callback itself, the user is sent to the
                            // context root instead. That avoids coming back here without state and
                            // code. For example
                            // "/jira/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin/callback?x=1"
                            // becomes "/jira/".
                            if (StringUtils.startsWith(requestedUrl, req.getContextPath() + RELATIVE_SERVLET_URL)) {
                                requestedUrl = req.getContextPath() + "/";
                            }
                            // The target goes through SafeRedirect rather than a raw sendRedirect,
                            // so its rules decide where the browser may be sent.
                            safeRedirect.sendRedirect(requestedUrl, req, resp);
                        } else {
                            // With no requested URL, the browser goes to the application context
                            // root.
                            resp.sendRedirect(req.getContextPath() + "/");
                        }
                        // Success is audited only after the redirect has been sent, and it names
                        // the IdP by name and id.
                        auditLogFacade.loginSuccess(principal.getName(), "OIDC with IdP: " + idpConfiguration.getName() + ", id: " + idpConfiguration.getId());
                        return;
                    } else {
                        if (!canLogin) {
                            // These two checks are independent, so an inactive user without
                            // product permission gets both messages.
                            errors.add(String.format("Account does not have permission to use %s", applicationProperties.getDisplayName()));
                            auditLogFacade.loginFailed(principal.getName(), "OIDC", String.format("Account does not have permission to use %s", applicationProperties.getDisplayName()));
                        }
                        if (principalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
                            errors.add(String.format("User %s is not active", principal.getName()));
                            auditLogFacade.loginFailed(principal.getName(), "OIDC", "User is not active.");
                        }
                    }
                }
            } else {
                // Support for Authenticated Anonymous Browsing
                // When user did not have an account it is still authenticated with IdP, so continue to the application
                if (idpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                    // Reached when no principal could be resolved or created, including when
                    // createUser returned null because anonymous browsing is enabled.
                    addAuthenticatedAnonymousBrowsingSession(idpConfiguration, req, resp, username, requestedUrl);
                    return;
                }
                // This message is added even when earlier errors already explain why no account
                // exists, so the page can list several causes.
                errors.add(String.format("Principal (account) for %s not found. Unable to authenticate user", username));
            }
        }

        // If we get to here, login failed
        errorPageRenderer.renderErrors(Response.Status.BAD_REQUEST, errors, requestedUrl, resp);
    }

    /**
     * Compares directory ids, so the resolved user directory on the evaluation result must not be
     * null when this is called.
     */
    private boolean userExistInJITDirectory(Directory directory, OidcResponseEvaluationResult evaluationResult) {
        return directory.getId().equals(evaluationResult.getResolvedUserDirectory().getId());
    }

    /**
     * Returns a FOUND entry for the new account, null when anonymous browsing is enabled but the
     * group check fails, and otherwise the principalEntry argument unchanged. The only caller
     * passes null for it, so the only possible results are a new entry or null.
     */
    private PrincipalEntry createUser(Directory directory, OidcIdpConfiguration idpConfiguration, List<String> errors, OidcResponseEvaluationResult evaluationResult, PrincipalEntry principalEntry, UserRecipe userRecipe, String usernameFromIdp) {
        // A recipe is complete only when it can build an account; otherwise the else branch
        // reports which parts are missing.
        if (userRecipe != null && userRecipe.isComplete()) {
            try {
                // Creation also depends on the group evaluation computed earlier in
                // performAtlassianLogin, so that evaluation must be current here.
                if (IdpConfManager.hasRequiredGroupsForCreation(idpConfiguration, evaluationResult.getGroupEvaluation())) {
                    addUser(userRecipe, directory, idpConfiguration, usernameFromIdp);
                    // Also runs when addUser hit an account that already existed, because addUser
                    // catches that exception and returns normally.
                    principalEntry = new PrincipalEntry(userManager.resolve(userRecipe.getUsername().getValue()), PrincipalEntry.UserState.FOUND);
                    log.debug("Successfully");
                } else {
                    // Support for Authenticated Anonymous Browsing
                    // When user did not have an account it is still authenticated with IdP, so continue to the application
                    if (idpConfiguration.isAuthenticatedAnonymousBrowsingEnabled()) {
                        // Returning null lets the caller reach its anonymous browsing path, since
                        // no principal is present there.
                        return null;
                    } else if (idpConfiguration.isManagedGroupsRequiredForJITCreation() && !idpConfiguration.isCreateAllIncomingGroups()) {
                        errors.add("Account could not be created.  did not have any managed groups in the user info endpoint from " + idpConfiguration.getName());
                        auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Account could not be created. User did not have any managed groups in the user info endpoint from " + idpConfiguration.getName());
                    } else if (idpConfiguration.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.MATCHED_GROUPS) {
                        errors.add("Account could not be created. User did not have any matched auto create groups in the user info endpoint from " + idpConfiguration.getName());
                        auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Account could not be created. User did not have any matched auto create groups in the user info endpoint from " + idpConfiguration.getName());
                    }
                }
            } catch (Exception e) {
                // A random correlation id ties the message shown to the user to the logged stack
                // trace, without putting the exception details on the error page.
                UUID uuid = UUID.randomUUID();
                String message = "Failed creating account for OIDC user " + userRecipe.getUsername().getValue() +
                        " in directory \"" + directory.getName() + "\" (Log correlation ID: " + uuid + "). " +
                        idpConfiguration.getMessageIfJitDirIsAD(userRecipe, hostApp);
                auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", message);
                log.error(message, e);
                errors.add(message);
            }
        } else {
            if (userRecipe == null) {
                errors.add("Account cannot be created because of missing user recipe");
                auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Account can not be created because of missing user recipe.");
            } else {
                // Name and email are checked separately, so a recipe missing both adds two errors
                // and two audit entries.
                if (userRecipe.getName() == null) {
                    errors.add("Account cannot be created because no name attributes were included in the user info endpoint");
                    auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Account can not be created because configured name attribute was not included in the user info endpoint.");
                }
                if (userRecipe.getEmail() == null) {
                    errors.add("Account cannot be created because no email attribute was included in the user info endpoint");
                    auditLogFacade.loginFailed(evaluationResult.getSearchedUsername(), "OIDC", "Account can not be created because configured email attribute was not included in the user info endpoint.");
                }
            }
        }
        return principalEntry;
    }

    /**
     * Hands the whole session setup to the host application, then logs and audits it as a
     * successful login.
     */
    private void addAuthenticatedAnonymousBrowsingSession(OidcIdpConfiguration idpConfiguration, HttpServletRequest req, HttpServletResponse resp, String username, String targetUrl) throws IOException {
        hostApp.addAuthenticatedAnonymousBrowsingSession(username, idpConfiguration, req, resp, targetUrl);
        // The username may be null here, and "[anonymous]" is used for both the debug log and the
        // audit entry in that case.
        log.debug("Added authenticated anonymous browsing session after verified OIDC login for: " + Option.of(username).getOrElse("[anonymous]"));
        auditLogFacade.loginSuccess(Option.of(username).getOrElse("[anonymous]"), "Authenticated anonymous browsing OIDC with IdP: " + idpConfiguration.getName() + ", id: " + idpConfiguration.getId());
    }

    /**
     * Runs only when the directory has an "application.name" attribute that the connector
     * configuration does not know, and only when the directory syncs group memberships after every
     * authentication. The SSO token is requested without a password and invalidated at once, so no
     * remote session is kept.
     */
    private void authenticateUserInCrowdSSO(Principal principal, Directory userDirectory) throws OperationFailedException {
        String appName = userDirectory.getAttributes().get("application.name");
        if (appName != null && connectorConfManager.getDirectory(appName) == null) {
            try {
                SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth groupSyncMode =
                        SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.forDirectory(userDirectory);
                if (groupSyncMode == SynchronisableDirectoryProperties.SyncGroupMembershipsAfterAuth.ALWAYS) {
                    DbCachingRemoteDirectoryInstanceLoader instanceLoader =
                            ComponentLocator.getComponent(DbCachingRemoteDirectoryInstanceLoader.class);
                    // Casts the loaded directory to the caching remote type and asks the host
                    // application for its authoritative directory, which is cast to a remote Crowd
                    // directory.
                    DbCachingRemoteDirectory directory = (DbCachingRemoteDirectory) instanceLoader.getDirectory(userDirectory);
                    RemoteCrowdDirectory crowdDirectory = (RemoteCrowdDirectory) hostApp.getAuthorativeDirectory(directory);
                    try {
                        String token = crowdDirectory.getCrowdClient().authenticateSSOUserWithoutValidatingPassword(new UserAuthenticationContext(principal.getName(), null, new ValidationFactor[0], null));
                        crowdDirectory.getCrowdClient().invalidateSSOToken(token);
                    } catch (OperationFailedException e) {
                        // A failed REST call is logged at debug level and does not fail the login;
                        // the other listed authentication errors are logged as errors and also
                        // ignored.
                        log.debug("REST-call failed. Likely because of a remote jira");
                    } catch (ApplicationPermissionException | InactiveAccountException | InvalidAuthenticationException | ApplicationAccessDeniedException e) {
                        log.error("Error authenticating user remotely", e);
                    }
                }
            } catch (NoClassDefFoundError e) {
                log.debug("Unable to perform user sync on login since Crowd API is too old and not compatible with triggering this. Sync will happen on next scheduled synchronisation");
            }
        }
    }

    /**
     * The recipe's username is normalized by the host application before creation. The default
     * groups are filtered for the raw username from the IdP, not the normalized one.
     */
    private void addUser(UserRecipe userRecipe, Directory dir, OidcIdpConfiguration idpConfiguration, String usernameFromIdp) {
        try {
            hostApp.addUser(dir,
                    hostApp.normalizeUsername(userRecipe.getUsername().getValue()),
                    userRecipe.getName().getValue(),
                    userRecipe.getEmail().getValue(),
                    idpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp),
                    true);
        } catch (UserAlreadyExistsException e) {
            // Can happen if user was not synchronized
            log.warn("Was unable to create user {} with just-in-time provisioning because the user already exist locally. Make sure your user directores are synchronized. ", hostApp.normalizeUsername(userRecipe.getUsername().getValue()));
        }
    }

    /**
     * Returns true only when both managed and default group updates report success. When all
     * incoming groups are created, the IdP groups are synced first, and a true result from that
     * sync ends the method with false before managed or default groups are touched.
     */
    boolean updateGroupMemberships(OidcResponseEvaluationResult evaluationResult,
                                   Principal principal,
                                   OidcIdpConfiguration idpConfiguration,
                                   String usernameFromIdp) {
        GroupEvaluation groupEvaluation = evaluationResult.getGroupEvaluation();
        if (idpConfiguration.isCreateAllIncomingGroups()) {
            if (groupEvaluation.syncUserIdpGroups(hostApp, principal, idpConfiguration.isRemoveNonIdpGroupsFromUser(), idpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp))) {
                return false;
            }
        }

        // The filtered default groups are computed once and shared by the managed-group and
        // default-group updates.
        Set<String> defaultGroupsForUser = idpConfiguration.getDefaultGroupsFilteredForUser(usernameFromIdp);
        if (groupEvaluation.setManagedGroups(hostApp, principal, defaultGroupsForUser)) {
            // Default groups are applied only after managed groups succeed, and their result
            // becomes the method's result.
            return groupEvaluation.setDefaultGroups(hostApp, principal, defaultGroupsForUser);
        }
        return false;
    }

}
