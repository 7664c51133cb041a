/*
 * Renders the result page for a recorded identity-provider login test, for SAML or OIDC, and lets
 * the admin preview or save username and attribute settings against it. GET loads the provider and
 * runs the page with its stored settings. POST first saves domain and managed-group changes, then
 * either saves the submitted settings and redirects back to GET, or re-renders with the unsaved
 * values as a preview. runTest either starts a fresh live login or loads the recorded test and
 * dispatches to the SAML or OIDC evaluateTest overload. Each overload parses the recorded files,
 * evaluates user and groups, fills one template model, stores the evaluation back and renders
 * HTML.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.xml.ParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.InitiateOidcLogin;
import org.obredor.atlaskerb.identityproviders.oidc.OidcDataCache;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.kerberos.servlet.TestKerberosAction;
import org.obredor.atlaskerb.saml.util.XmlUtils;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.TestUtils;
import org.obredor.samllib.spi.AuthnState;
import org.obredor.samllib.spi.AuthnStateCache;
import org.obredor.samllib.spi.ServiceProviderSpi;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.obredor.samllib.validation.SamlResponseValidator;
import org.obredor.samllib.validation.ValidationResult;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.xmlsec.signature.impl.X509CertificateImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvaluateTestServlet extends RequireAdminServlet {

    /**
     * All fields are final and set once in the constructor, most of them from the dependency
     * bucket, so the servlet keeps no per-request state between calls; per-request data lives only
     * in the model map and the local validation objects.
     */
    private final TemplateRenderer renderer;
    private final UserManager userManager;
    private final IdpConfManager idpConfManager;
    private final KerbConfManager kerbConfManager;
    private final SAMLResponseEvaluator samlResponseEvaluator;
    private final OidcResponseEvaluator oidcResponseEvaluator;
    private final PluginLicenseManager licenseManager;
    /**
     * Read once from the OpenSAML registry when the servlet is built, then shared by parse for
     * every recorded request and response file.
     */
    private final ParserPool parserPool = XMLObjectProviderRegistrySupport.getParserPool();
    private final ApplicationProperties applicationProperties;
    private final UserLookupService userLookupService;
    private final HostApp hostApp;
    private final OidcDataCache oidcDataCache;
    private final ServiceProviderFactory serviceProviderFactory;
    private final ConnectorConfManager connectorConfManager;
    private final OidcLibWrapper oidcLibWrapper;
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    public EvaluateTestServlet(RequireAdminServletDependencyBucket bucket,
                               SAMLResponseEvaluator samlResponseEvaluator,
                               OidcResponseEvaluator oidcResponseEvaluator,
                               OidcDataCache oidcDataCache,
                               ServiceProviderFactory serviceProviderFactory) {
        super(bucket);
        renderer = bucket.getTemplateRenderer();
        userManager = bucket.getUserManager();
        idpConfManager = bucket.getIdpConfManager();
        kerbConfManager = bucket.getKerbConfManager();
        licenseManager = bucket.getPluginLicenseManager();
        applicationProperties = bucket.getApplicationProperties();
        userLookupService = bucket.getUserLookupService();
        // The host application is resolved once from its factory here, not per request; every
        // later directory, login and authenticator check goes through this instance.
        hostApp = bucket.getHostAppFactory().getInstance();
        connectorConfManager = bucket.getConnectorConfManager();

        this.samlResponseEvaluator = samlResponseEvaluator;
        this.oidcResponseEvaluator = oidcResponseEvaluator;
        this.oidcDataCache = oidcDataCache;
        this.serviceProviderFactory = serviceProviderFactory;
        this.oidcLibWrapper = bucket.getOidcLibWrapper();
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The provider id is taken from the request through IdpServletUtil; an unknown id ends the
        // request with 404 before any test data is touched.
        IdpConfiguration idp = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(request));
        if (idp == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // GET passes only stored settings, so the page shows how the recorded test evaluates under
        // the current configuration and the dirty check normally reports no change.
        runTest(idp, request, response, idp.getUsernameAttributePriority(),
                getUserLookupAttributeFromConfig(idp), idp.getUserLookupTransform(),
                idp.getCustomNameAttribute(), idp.getCustomGivenNameAttribute(), idp.getCustomSurnameAttribute(), idp.getNameAttributeMapping(), idp.getCustomEmailAttribute());
    }

    @SuppressWarnings("deprecation")
    private IdpConfiguration.UserLookupAttribute getUserLookupAttributeFromConfig(IdpConfiguration idp) {
        IdpConfiguration.UserLookupAttribute userLookupAttribute = idp.getUserLookupAttribute();
        if (idp.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE) {
            userLookupAttribute = IdpConfiguration.UserLookupAttribute.USERNAME; // JIT-created users are looked up by username
        }
        return userLookupAttribute;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        IdpConfiguration current = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(request));
        if (current == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        IdpConfigurationBuilder<?, ?> builder = IdpConfigurationBuilder.ofGeneric(current);
        // Only one domain action applies per request: "addKnownDomain" wins over
        // "allowAllDomains". A missing or whitespace-only domain is trimmed to empty and dropped
        // without any message.
        if (request.getParameter("addKnownDomain") != null) {
            String domain = StringUtils.trim(request.getParameter("domain"));
            if (StringUtils.isNotEmpty(domain)) {
                builder.getKnownDomains().add(domain);
            }
        } else if (request.getParameter("allowAllDomains") != null) {
            builder.setUsernamePolicy(IdpConfiguration.UsernamePolicy.ANY);
        }

        // Groups can only be added here, never removed: the set starts from the stored managed
        // groups and each "manage_group_<name>" parameter adds one. TreeSet relies on
        // ManagedGroup's natural ordering to sort the list and drop an already managed group.
        if (request.getParameter("manageGroups") != null) {
            Set<ManagedGroup> managed = new TreeSet<>(current.getManagedGroups());
            getGroupUpdates(request)
                    .stream()
                    .map(ManagedGroup::new)
                    .forEach(managed::add);
            builder.setManagedGroups(new ArrayList<>(managed));
        }

        // Domain and group changes are built and persisted before the settings are read, so they
        // stick even when this request only previews settings.
        current = builder.build();

        idpConfManager.updateIdpConfiguration(current);

        // Only the first username attribute entry is editable on this page; it is rebuilt from the
        // form fields.
        UsernameAttribute usernameAttribute = getUsernameAttribute(request);
        String customUsernameAttributeName = request.getParameter("customUsernameAttributeName");

        List<Pair<UsernameAttribute, String>> newUsernameAttributePriority = new ArrayList<>();
        newUsernameAttributePriority.add(Pair.of(usernameAttribute, customUsernameAttributeName));
        // Entries 2 and 3 are copied from the stored list, so the new list has one to three
        // entries; a stored list of four would lose its fourth entry when saved.
        copyFallbackAttributesFromCurrent(current, newUsernameAttributePriority);


        // The form must always send a valid constant name: a missing parameter makes valueOf throw
        // NullPointerException and an unknown name IllegalArgumentException, and neither is caught
        // here.
        IdpConfiguration.UserLookupAttribute userLookupAttribute = IdpConfiguration.UserLookupAttribute.valueOf(request.getParameter("userLookupAttribute"));

        // trimToNull turns blank selector fields into null, which is how an unset custom attribute
        // is stored and compared in isSettingsDirty.
        String customNameAttribute = StringUtils.trimToNull(request.getParameter("customNameAttributeSelector"));
        String customGivenNameAttribute = StringUtils.trimToNull(request.getParameter("customGivenNameAttributeSelector"));
        String customSurnameAttribute = StringUtils.trimToNull(request.getParameter("customSurnameAttributeSelector"));
        String customEmailAttribute = StringUtils.trimToNull(request.getParameter("customEmailAttributeSelector"));
        // Only a value of exactly "firstAndLastName" after trimming selects FIRST_AND_LAST_NAME; a
        // missing, blank or any other value, such as "FirstAndLastName", yields FULL_NAME.
        IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping = StringUtils.trimToNull(request.getParameter("nameAttributeMapping")) != null
                && "firstAndLastName".equals(StringUtils.trimToNull(request.getParameter("nameAttributeMapping")))
                ? IdpConfManager.NAME_ATTRIBUTE_MAPPING.FIRST_AND_LAST_NAME : IdpConfManager.NAME_ATTRIBUTE_MAPPING.FULL_NAME;
        // Saving persists the settings and redirects, so the following GET re-runs the page from
        // stored values; without "saveSettings" the submitted values are only previewed and
        // nothing beyond domains and groups is written.
        if (request.getParameter("saveSettings") != null) {
            IdpConfigurationBuilder<?, ?> settingsBuilder = IdpConfigurationBuilder.ofGeneric(current);
            settingsBuilder.setUsernameAttributePriority(newUsernameAttributePriority);
            settingsBuilder.setUserLookupAttribute(userLookupAttribute);
            settingsBuilder.setCustomNameAttribute(customNameAttribute);
            settingsBuilder.setCustomGivenNameAttribute(customGivenNameAttribute);
            settingsBuilder.setCustomSurnameAttribute(customSurnameAttribute);
            settingsBuilder.setNameAttributeMapping(nameAttributeMapping);
            settingsBuilder.setCustomEmailAttribute(customEmailAttribute);
            idpConfManager.updateIdpConfiguration(settingsBuilder.build());
            // The redirect carries the same id parameter, so the GET that follows receives the
            // same id value.
            response.sendRedirect("evaluate-test?id=" + request.getParameter("id"));
        } else {
            runTest(current, request, response, newUsernameAttributePriority, userLookupAttribute,
                    current.getUserLookupTransform(), customNameAttribute, customGivenNameAttribute, customSurnameAttribute, nameAttributeMapping, customEmailAttribute);
        }
    }

    /**
     * Appends the stored entries at positions 1 and 2, when present, after the first entry already
     * in the new list; a null or single-entry stored list adds nothing.
     */
    private static void copyFallbackAttributesFromCurrent(IdpConfiguration current, List<Pair<UsernameAttribute, String>> newUsernameAttributePriority) {
        List<Pair<UsernameAttribute, String>> currentUsernameAttributePriority = current.getUsernameAttributePriority();

        if (currentUsernameAttributePriority != null) {
            if (currentUsernameAttributePriority.size() > 1) {
                newUsernameAttributePriority.add(currentUsernameAttributePriority.get(1));
            }
            if (currentUsernameAttributePriority.size() > 2) {
                newUsernameAttributePriority.add(currentUsernameAttributePriority.get(2));
            }
        }
    }

    /**
     * Matching is case-insensitive because the value is upper-cased before valueOf; a missing,
     * blank, or unknown value such as "foo" all fall back to CUSTOM_SAML_ATTRIBUTE_NAME.
     */
    private UsernameAttribute getUsernameAttribute(HttpServletRequest request) {
        String usernameAttribute = request.getParameter("usernameAttribute");
        if (StringUtils.isBlank(usernameAttribute)) {
            return UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME;
        }
        try {
            return UsernameAttribute.valueOf(StringUtils.upperCase(usernameAttribute));
        } catch (IllegalArgumentException e) {
            return UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME;
        }
    }

    /**
     * Same case-insensitive mapping as getUsernameAttribute but without the blank check; a null
     * name reaches valueOf, which throws NullPointerException rather than the caught
     * IllegalArgumentException.
     */
    private UsernameAttribute getUsernameAttributeOf(String attributeName) {
        try {
            return UsernameAttribute.valueOf(StringUtils.upperCase(attributeName));
        } catch (IllegalArgumentException e) {
            return UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME;
        }
    }


    @NotNull
    private Set<String> getGroupUpdates(HttpServletRequest request) {
        Set<String> addGroups = new TreeSet<>();
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String param = parameterNames.nextElement();
            if (param.startsWith("manage_group_")) {
                addGroups.add(param.substring("manage_group_".length()));
            }
        }
        return addGroups;
    }

    /**
     * With "run" present a fresh live login starts and nothing is rendered; otherwise the "id"
     * parameter names a recorded test, which is loaded from the SAML or OIDC store and shown with
     * the given settings.
     */
    private void runTest(IdpConfiguration idp,
                         HttpServletRequest req,
                         HttpServletResponse resp,
                         List<Pair<UsernameAttribute, String>> newUsernameAttributePriority,
                         IdpConfiguration.UserLookupAttribute userLookupAttribute,
                         IdpConfiguration.UserLookupTransform userLookupTransform, String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute,
                         IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping, String customEmailAttribute) throws IOException {

        // Both branches return after redirecting (an OIDC login that cannot start answers 502); a
        // provider that is neither SAML nor OIDC gets no redirect and an untouched response.
        if (req.getParameter("run") != null) {
            if (idp.isSaml()) {
                // The "?test" suffix is appended directly, so the login URL returned here must not
                // already carry a query string.
                resp.sendRedirect(idpConfManager.getServiceProviderLoginUrl(req, idp.getId()) + "?test");
            } else if (idp.isOidc()) {
                String callbackUrl = ResumeOidcLoginServlet.getCallbackUrl(applicationProperties);
                OidcIdpConfiguration oidcIdpConfiguration = (OidcIdpConfiguration) idp;
                // The OIDC login is built with the callback URL of ResumeOidcLoginServlet and the
                // shared oidcDataCache, so the IdP's answer comes back through that servlet.
                final InitiateOidcLogin.OidcLoginResult result = InitiateOidcLogin.run(oidcIdpConfiguration, idpConfManager, callbackUrl,
                        null, null, oidcDataCache, null, oidcLibWrapper, TestUtils.isTest(req));
                if (result.isSuccess()) {
                    resp.sendRedirect(result.getAuthorizationUrl());
                } else {
                    resp.sendError(HttpServletResponse.SC_BAD_GATEWAY, "The login test could not start at the identity provider");
                }
            }
            return;
        }

        // Missing id or an id with no stored record ends in 404; SAML and OIDC records live in
        // separate stores, so the lookup follows the provider type.
        String id = req.getParameter("id");
        if (id != null) {
            TestRecord record = (idp.isSaml() ? idpConfManager.getRecordedTest(idp.getId(), id) : idpConfManager.getRecordedOIDCTest(idp.getId(), id));
            if (record == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // The cast picks the overload; an id found for a provider of neither type leads to no
            // output.
            if (idp.isSaml()) {
                evaluateTest((SamlIdpConfiguration) idp, record, req, resp, newUsernameAttributePriority, userLookupAttribute,
                        userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, nameAttributeMapping, customEmailAttribute);
            } else if (idp.isOidc()) {
                evaluateTest((OidcIdpConfiguration) idp, record, req, resp, newUsernameAttributePriority, userLookupAttribute,
                        userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, nameAttributeMapping, customEmailAttribute);
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Adds the non-standard authenticator name and the expected standard class name together, so
     * the template can show both; when the host reports null nothing is added.
     */
    private void checkNonstandardSeraphAuthenticator(Map<String, Object> model) {
        String nonStandardAuthenticator = hostApp.hasNonStandardAuthenticator();
        if (nonStandardAuthenticator != null) {
            model.put("nonStandardSeraphAuthenticator", nonStandardAuthenticator);
            model.put("standardSeraphAuthenticator", hostApp.getStandardAuthenticatorClassName());
        }
    }

    /**
     * In-memory cache that lets a recorded SAML response be validated the same way as a live one.
     */
    private static class TestPageAuthnStateCache implements AuthnStateCache {

        /**
         * Keyed by authn request id. A new instance is made for each evaluation, so entries never
         * outlive one page render and the plain HashMap is never shared between threads.
         */
        private final Map<String, AuthnState> cache = new java.util.HashMap<>();

        @Override
        public void put(String authnRequestId, AuthnState state) {
            cache.put(authnRequestId, state);
        }

        /**
         * Returns the stored state and forgets it, so a second call for the same id, or one for an
         * id never put, returns null.
         */
        public AuthnState remove(String authnRequestId) {
            return cache.remove(authnRequestId);
        }
    }

    /**
     * SAML variant: fills the model with page settings, parses the recorded request and response,
     * validates the response as of its recorded time, evaluates user and groups with the previewed
     * settings, stores the evaluation and renders the SAML result template.
     */
    private void evaluateTest(SamlIdpConfiguration idp,
                              TestRecord record,
                              HttpServletRequest req,
                              HttpServletResponse resp,
                              List<Pair<UsernameAttribute, String>> newUsernameAttributePriority,
                              IdpConfiguration.UserLookupAttribute userLookupAttribute,
                              IdpConfiguration.UserLookupTransform userLookupTransform, String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute,
                              IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping, String customEmailAttribute) throws IOException {

        // The page reflects the current form values rather than stored state, so it is sent as
        // private and not to be cached.
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");

        Map<String, Object> model = newModel(req);

        checkNonstandardSeraphAuthenticator(model);

        model.put("validationResult", null);
        model.put("knownAttributeNames", samlResponseEvaluator.getKnownAttributeNames());
        model.put("topMenu", "SAML");
        model.put("menuItem", "providerTest");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("crowdURL", req.getContextPath() + "/plugins/servlet/embedded-crowd/directories/list");
        model.put("userLookupService", userLookupService);
        model.put("idp", idp);
        model.put("record", record);
        model.put("dateTool", new DateTool());
        // On GET this is normally false, but it is always true when the stored username priority
        // list is null or empty, because isFirstUsernameAttributeDirty treats a missing first
        // entry as changed.
        model.put("dirtySettings", isSettingsDirty(idp, newUsernameAttributePriority, userLookupAttribute, userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, customEmailAttribute));
        model.put("samlConfigURL", idpConfManager.getIdpConfigUrl(req));
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(idp.getKind()));
        model.put("matchingConnectorType", connectorConfManager.findMatchingConnectorType(idp.getKind()));

        checkLicensing(model);

        model.put("providerUrl", idpConfManager.getProviderAdminUrl(idp.getId(), req));
        model.put("loginUrl", idpConfManager.getServiceProviderLoginUrl(req, idp.getId()));

        // Up to three priority entries go to the template; the first keeps its enum value, while
        // entries 2 and 3 are passed as display names.
        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 0) {
            model.put("usernameAttribute", newUsernameAttributePriority.get(0).getLeft());
            model.put("customUsernameAttributeName", newUsernameAttributePriority.get(0).getRight());
        }
        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 1) {
            model.put("usernameAttribute2", newUsernameAttributePriority.get(1).getLeft().getDisplayName());
            model.put("customUsernameAttributeName2", newUsernameAttributePriority.get(1).getRight());
            model.put("CUSTOM_SAML_ATTRIBUTE_NAME", UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME.getDisplayName());
        }
        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 2) {
            model.put("usernameAttribute3", newUsernameAttributePriority.get(2).getLeft().getDisplayName());
            model.put("customUsernameAttributeName3", newUsernameAttributePriority.get(2).getRight());
        }
        // The stored first attribute is added separately so the page can contrast it with the
        // previewed one.
        if (idp.getUsernameAttributePriority() != null && idp.getUsernameAttributePriority().size() > 0) {
            model.put("currentUsernameAttribute", idp.getUsernameAttributePriority().get(0).getLeft().getDisplayName());
        }
        addCommonAttributes(userLookupAttribute, userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, customEmailAttribute, model);
        model.put("customUsernameAttributeKey", UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME);

        // The request file is optional; when present it is parsed and pretty-printed, and a parse
        // failure throws a RuntimeException from parse that aborts the whole page.
        File requestFile = idpConfManager.getRecordedTestRequestFile(idp.getId(), record.getId());
        if (requestFile.exists()) {
            AuthnRequest authnRequest = parseRequestFile(requestFile);
            model.put("requestXML", XmlUtils.formatXml(authnRequest.getDOM()));
        }

        File responseFile = idpConfManager.getRecordedTestResponseFile(idp.getId(), record.getId());

        // All validation and evaluation depend on the recorded response; without it the page shows
        // only settings, the request XML and debug info, and nothing is stored.
        if (responseFile.exists()) {
            Response response = parseResponseFile(responseFile);
            model.put("responseXML", XmlUtils.formatXml(response.getDOM()));

            // The same service provider drives the validation result and the validator,
            // so both use this provider's keys and settings.
            ServiceProviderSpi serviceProvider = serviceProviderFactory.getInstance(idp);


            // Besides the fallback to the current time, a missing responseTime flags
            // incompleteResponse for the template; a present but malformed value makes the Joda
            // parser throw IllegalArgumentException, which is not caught.
            Properties props = idpConfManager.getTestProperties(idp.getId(), record);


            // validate as of the recorded response time, or now if none was recorded
            DateTime now = Option.of(props.getProperty("responseTime"))
                    .onEmpty(() -> model.put("incompleteResponse", true))
                    .map(responseTime -> ISODateTimeFormat.dateTimeParser().parseDateTime(responseTime)).getOrElse(DateTime.now());

            // make up response validation context
            final AuthnStateCache authnStateCache = new TestPageAuthnStateCache();
            // the response's request ID is checked like for a live response, so register the record's ID in the test cache
            authnStateCache.put(record.getId(), new AuthnState());
            // The result collects validator messages, assertions and decrypted assertions, using
            // the response time computed above as its reference clock.
            final SamlResponseValidationResult result = new SamlResponseValidationResult(req, resp, serviceProvider, now);

            // Validation writes into result; later steps read messages, assertions and decrypted
            // assertions from it rather than from the raw response.
            new SamlResponseValidator(null, authnStateCache, serviceProvider)
                    .validate(response, result);


            // Decrypted assertions are pretty-printed from their DOM only when validation produced
            // any; otherwise the template gets no such keys.
            if (result.hasDecryptedAssertions()) {
                model.put("hasDecryptedAssertions", true);
                model.put("decryptedAssertionsXML", result.getDecryptedAssertions().stream()
                        .map(assertion -> XmlUtils.formatXml(assertion.getDOM()))
                        .collect(Collectors.toList()));
            }


            // Each validation message is rebuilt with the same message and type, plus a
            // "parsedCert" entry in a copy of its model; the list is converted back to a
            // java.util.List for the template.
            final List<ValidationResult> validationResults = io.vavr.collection.List.ofAll(result.getResults())
                    .map(res -> {

                        final Map<String, Object> resModel = res.getModel();

                        // Any failing step in this Try chain, such as a missing "cert", a value of
                        // another type, a null value or a certificate that will not parse,
                        // collapses to an empty JSONObject, so one bad certificate never aborts
                        // the page.
                        final JSONObject parsedCert =
                                HashMap.ofAll(resModel).get("cert") // may be absent
                                        .toTry()
                                        .mapTry(cert -> (X509CertificateImpl) cert)
                                        .mapTry(X509CertificateImpl::getValue)
                                        .filterTry(Objects::nonNull)
                                        .mapTry(CertTool::parse)
                                        .mapTry(cert -> {
                                            final JSONObject certJson = new JSONObject();
                                            certJson.put("subjectDn", cert.getSubjectDN().getName());
                                            certJson.put("issuerDn", cert.getIssuerDN().getName());
                                            certJson.put("notBefore", cert.getNotBefore().toString());
                                            certJson.put("notAfter", cert.getNotAfter().toString());
                                            certJson.put("sigAlgName", cert.getSigAlgName());
                                            // The key size is stored as a string, like the other
                                            // JSON fields.
                                            certJson.put("keySize", String.valueOf(CertTool.getKeySize(cert)));
                                            // The fingerprint is computed over the certificate's
                                            // DER encoding from getEncoded.
                                            certJson.put("fingerPrint", CertTool.fingerPrint(cert.getEncoded()));

                                            return certJson;
                                        })
                                        .getOrElse(new JSONObject());

                        // The copy keeps the validator's own model map unchanged while adding the
                        // display-only certificate summary.
                        final Map<String, Object> newMap = new java.util.HashMap<>(resModel);
                        newMap.put("parsedCert", parsedCert);

                        return new ValidationResult(res.getMessage(), res.getType(), newMap);
                    })
                    .asJava();


            model.put("samlValidationResults", validationResults);

            // The evaluation uses the previewed settings, not the stored ones, so the page shows
            // the effect of unsaved changes on the same recorded response.
            SAMLResponseEvaluationResult evaluationResult = samlResponseEvaluator.evaluate(idp, result, newUsernameAttributePriority, userLookupAttribute,
                    userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, nameAttributeMapping, customEmailAttribute, false);

            model.put("evaluationResult", evaluationResult);

            // The check is case-insensitive; a login URL not starting with "https", or a null one,
            // sets notHttps to true.
            boolean serviceUrlWithHttps = StringUtils.startsWith(StringUtils.lowerCase(idpConfManager.getServiceProviderLoginUrl(req, idp.getId())), "https");
            model.put("notHttps", !serviceUrlWithHttps);

            // Without a configured username attribute in the response, the model gets no
            // "success", domain or user keys, and the template sees them as absent.
            AttributeInfo configuredAttribute = evaluationResult.getConfiguredUsernameAttributeInfo();
            if (configuredAttribute != null) {

                model.put("configuredUsernameAttribute", configuredAttribute);
                final boolean userDomainRejected = evaluationResult.isUserDomainRejected();
                model.put("userDomainRejected", userDomainRejected);

                // Success has two routes: an existing user needs canLogin, an accepted domain and
                // FOUND state; with no resolved entry, a complete recipe for just-in-time creation
                // and an accepted domain suffice. For example, a found user who can log in but is
                // INACTIVE yields false.
                boolean success = false;
                String username = null;
                if (evaluationResult.getResolvedPrincipalEntry() != null) {
                    final PrincipalEntry principalEntry = evaluationResult.getResolvedPrincipalEntry();
                    UserRecipe userRecipe = evaluationResult.getUserRecipe();

                    if (userRecipe != null) {
                        model.put("userRecipe", userRecipe);
                    }
                    // An incomplete recipe is flagged so the page can show that just-in-time
                    // creation lacks user data, even when an existing user was resolved.
                    if (userRecipe != null && !userRecipe.isComplete()) {
                        model.put("missingUserInfoForJIT", true);
                    }

                    if (principalEntry.getPrincipal().isPresent()) {
                        final Principal user = principalEntry.getPrincipal().get();
                        username = user.getName();
                        model.put("usersDirectory", hostApp.getDirectoryForUser(user.getName()));
                        model.put("userPrincipal", user);
                        model.put("userProfile", userManager.getUserProfile(user.getName()));
                        model.put("contextPath", req.getContextPath());
                        final boolean canLogin = hostApp.canLogin(user, req);
                        model.put("canLogin", canLogin);
                        success = canLogin && !userDomainRejected && principalEntry.getUserState() == PrincipalEntry.UserState.FOUND;
                    }

                    // Only INACTIVE counts as inactive; FOUND and any other state are shown as
                    // active.
                    model.put("isActive", principalEntry.getUserState() != PrincipalEntry.UserState.INACTIVE);
                } else {
                    // With no resolved entry, only a complete recipe yields a username; an
                    // incomplete or missing recipe leaves success false and skips group
                    // evaluation.
                    if (evaluationResult.getUserRecipe() != null) {
                        final UserRecipe userRecipe = evaluationResult.getUserRecipe();
                        model.put("userRecipe", userRecipe);
                        if (userRecipe.isComplete()) {
                            username = userRecipe.getUsername().getValue();
                            success = !userDomainRejected;
                        }
                    }
                }

                // A null username always means success is false, since both routes that set
                // success to true also set a username.
                if (username != null) {
                    // Names over the limit are flagged; the same limit is put as
                    // maxUsernameLengthJitInAd by checkIfAdIsUsedForJit.
                    if (username.length() > IdpConfiguration.MAX_USERNAME_LENGTH_JIT_IN_AD) {
                        model.put("currentUsernameTooLongForJiTInAD", true);
                    }

                    // evaluateGroups fills the group evaluation that hasRequiredGroupsForCreation
                    // reads on the next line, so this call must come first; the final success also
                    // needs that check to pass.
                    samlResponseEvaluator.evaluateGroups(username, idp.getManagedGroups(),
                            samlResponseEvaluator.findSamlGroups(result.getAssertions()),
                            evaluationResult.getGroupEvaluation(), idp.isCreateAllIncomingGroups(), true);
                    final boolean requiredGroupsForCreation = IdpConfManager.hasRequiredGroupsForCreation(idp, evaluationResult.getGroupEvaluation());
                    model.put("hasRequiredGroupsForCreation", requiredGroupsForCreation);
                    model.put("success", success && requiredGroupsForCreation);

                } else {
                    model.put("success", success);
                }
            }

            // The evaluation is stored with the validation result, so the recorded test keeps the
            // outcome of the latest evaluation.
            idpConfManager.updateAndStoreTestResults(idp.getId(), result, evaluationResult);
        }

        // Debug info is rendered into a separate string from the model as filled so far and then
        // added as "debugInfo" for the main template; keys added after this render, such as the AD
        // warning, are not part of it.
        TestKerberosAction.addDebugInfo(req, model, connectorConfManager, idpConfManager, kerbConfManager, applicationProperties, userLookupService, "SAML");

        StringWriter debugInfo = new StringWriter();
        renderer.render("templates/atlaskerb/debuginfo.vm", model, debugInfo);
        model.put("debugInfo", debugInfo);

        checkIfAdIsUsedForJit(idp, model);

        renderer.render("templates/idp-login-test/saml-test-result.vm", model, resp.getWriter());
    }

    /**
     * An absent JIT directory is looked up with id -1; only a non-null directory of type CONNECTOR
     * adds the 20-character username limit and the warning flag.
     */
    private void checkIfAdIsUsedForJit(IdpConfiguration idp, Map<String, Object> model) {
        final Directory jitDir = hostApp.getCrowdDirectoryService().findDirectoryById(idp.getJitDirectory().orElse(-1L));
        if (jitDir != null && jitDir.getType() == DirectoryType.CONNECTOR) {
            model.put("maxUsernameLengthJitInAd", IdpConfiguration.MAX_USERNAME_LENGTH_JIT_IN_AD);
            model.put("adJitUsernameLengthWarning", true);
        }
    }

    /**
     * OIDC variant of the SAML flow: the same settings and success rules, but it reads a JSON
     * profile instead of XML, shows the recorded OIDC procedure steps, treats missing test
     * properties as optional, and renders the OIDC result template.
     */
    private void evaluateTest(OidcIdpConfiguration idp,
                              TestRecord record,
                              HttpServletRequest req,
                              HttpServletResponse resp,
                              List<Pair<UsernameAttribute, String>> newUsernameAttributePriority,
                              IdpConfiguration.UserLookupAttribute userLookupAttribute,
                              IdpConfiguration.UserLookupTransform userLookupTransform, String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute,
                              IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping, String customEmailAttribute) throws IOException {
        resp.setContentType("text/html");
        resp.setHeader("Cache-Control", "private, max-age=0, no-cache");

        Map<String, Object> model = newModel(req);

        checkNonstandardSeraphAuthenticator(model);

        model.put("validationResult", null);
        model.put("topMenu", "SAML");
        model.put("menuItem", "providerTest");
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("crowdURL", req.getContextPath() + "/plugins/servlet/embedded-crowd/directories/list");
        model.put("userLookupService", userLookupService);
        model.put("idp", idp);
        model.put("record", record);
        model.put("dateTool", new DateTool());

        model.put("dirtySettings", isOidcSettingsDirty(idp, newUsernameAttributePriority, userLookupAttribute, userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, customEmailAttribute));
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(idp.getKind()));
        model.put("matchingConnectorType", connectorConfManager.findMatchingConnectorType(idp.getKind()));

        checkLicensing(model);

        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 0) {
            model.put("usernameAttribute", newUsernameAttributePriority.get(0).getLeft());
            model.put("customUsernameAttributeName", newUsernameAttributePriority.get(0).getRight());
        }
        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 1) {
            model.put("usernameAttribute2", newUsernameAttributePriority.get(1).getLeft().getDisplayName());
            model.put("customUsernameAttributeName2", newUsernameAttributePriority.get(1).getRight());
            model.put("CUSTOM_SAML_ATTRIBUTE_NAME", UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME.getDisplayName());
        }
        if (newUsernameAttributePriority != null && newUsernameAttributePriority.size() > 2) {
            model.put("usernameAttribute3", newUsernameAttributePriority.get(2).getLeft().getDisplayName());
            model.put("customUsernameAttributeName3", newUsernameAttributePriority.get(2).getRight());
        }
        if (idp.getUsernameAttributePriority() != null && idp.getUsernameAttributePriority().size() > 0) {
            model.put("currentUsernameAttribute", idp.getUsernameAttributePriority().get(0).getLeft().getDisplayName());
        }
        model.put("customUsernameAttributeKey", UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME);
        addCommonAttributes(userLookupAttribute, userLookupTransform, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, customEmailAttribute, model);

        // A failure to read the test properties is swallowed by Try, so the page still renders
        // without error details or responseTime. A present "error" property, even an empty one,
        // marks the record as a failed test.
        Try.of(() -> idpConfManager.getTestProperties(idp.getId(), record))
                .onSuccess(testProperties -> {
                    final boolean isError = Option.of(testProperties.getProperty("error")).isDefined();
                    if (isError) {
                        model.put("isErrorTestResult", true);
                        model.put("errorCode", testProperties.getProperty("errorCode"));
                        model.put("errorMessage", testProperties.getProperty("errorMessage"));
                        model.put("oidcTestError", testProperties.getProperty("error"));
                    }

                    model.put("responseTime", testProperties.getProperty("responseTime"));
                });

        // The before-request procedure file takes precedence; the started-procedure file is read
        // only when it is absent, and both fill the same model key. Read failures leave the key
        // unset.
        File beforeRequestProcedureFile = idpConfManager.getRecordedTestOidcProcedureFileBeforeRequest(idp.getId(), record.getId());
        File initProcedureFile = idpConfManager.getRecordedTestStartedOIDCProcedureFile(idp.getId(), record.getId());
        if (beforeRequestProcedureFile.exists()) {
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(beforeRequestProcedureFile);

            oidcProcedureJson
                    .onSuccess(jsonString -> {
                        model.put("oidcProcedureJsonBeforeRequest", jsonString);
                    });
        } else if (initProcedureFile.exists()) {
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(initProcedureFile);

            oidcProcedureJson
                    .onSuccess(jsonString -> {
                        model.put("oidcProcedureJsonBeforeRequest", jsonString);
                    });
        }


        // Procedure data recorded after the IdP answered is shown separately and is also optional.
        final File afterResponseProcedureFile = idpConfManager.getRecordedTestOidcProcedureFileAfterResponse(idp.getId(), record.getId());
        if (afterResponseProcedureFile.exists()) {
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(afterResponseProcedureFile);

            oidcProcedureJson
                    .onSuccess(jsonString -> {
                        model.put("oidcProcedureJsonAfterResponse", jsonString);
                    });
        }


        // All evaluation depends on the recorded profile; without it nothing is evaluated or
        // stored and the page shows only settings and procedure data.
        File responseFile = idpConfManager.getRecordedOidcTestResponseFile(idp.getId(), record.getId());

        if (responseFile.exists()) {


            JSONObject profileJson = parseJsonProfile(responseFile);
            model.put("profile", profileJson);

            // The profile JSON is both shown on the page and evaluated with the previewed username
            // and name attribute settings.
            OidcResponseEvaluationResult evaluationResult = oidcResponseEvaluator.evaluate(idp, profileJson, newUsernameAttributePriority,
                    customNameAttribute, customGivenNameAttribute, customSurnameAttribute, nameAttributeMapping, customEmailAttribute, false);

            model.put("evaluationResult", evaluationResult);

            boolean serviceUrlWithHttps = StringUtils.startsWith(StringUtils.lowerCase(idpConfManager.getServiceProviderLoginUrl(req, idp.getId())), "https");
            model.put("notHttps", !serviceUrlWithHttps);

            AttributeInfo configuredAttribute = evaluationResult.getConfiguredUsernameAttributeInfo();
            if (configuredAttribute != null) {

                model.put("configuredUsernameAttribute", configuredAttribute);
                final boolean userDomainRejected = evaluationResult.isUserDomainRejected();
                model.put("userDomainRejected", userDomainRejected);

                boolean success = false;
                String username = null;
                if (evaluationResult.getResolvedPrincipalEntry() != null) {
                    final PrincipalEntry principalEntry = evaluationResult.getResolvedPrincipalEntry();
                    UserRecipe userRecipe = evaluationResult.getUserRecipe();

                    if (userRecipe != null) {
                        model.put("userRecipe", userRecipe);
                    }
                    if (userRecipe != null && !userRecipe.isComplete()) {
                        model.put("missingUserInfoForJIT", true);
                    }

                    if (principalEntry.getPrincipal().isPresent()) {
                        final Principal user = principalEntry.getPrincipal().get();
                        username = user.getName();
                        model.put("usersDirectory", hostApp.getDirectoryForUser(user.getName()));
                        model.put("userPrincipal", user);
                        model.put("userProfile", userManager.getUserProfile(user.getName()));
                        model.put("contextPath", req.getContextPath());
                        final boolean canLogin = hostApp.canLogin(user, req);
                        model.put("canLogin", canLogin);
                        success = canLogin && !userDomainRejected && principalEntry.getUserState() == PrincipalEntry.UserState.FOUND;
                    }

                    model.put("isActive", principalEntry.getUserState() != PrincipalEntry.UserState.INACTIVE);
                } else {
                    if (evaluationResult.getUserRecipe() != null) {
                        final UserRecipe userRecipe = evaluationResult.getUserRecipe();
                        model.put("userRecipe", userRecipe);
                        if (userRecipe.isComplete()) {
                            username = userRecipe.getUsername().getValue();
                            success = !userDomainRejected;
                        }
                    }
                }

                if (username != null) {
                    if (username.length() > IdpConfiguration.MAX_USERNAME_LENGTH_JIT_IN_AD) {
                        model.put("currentUsernameTooLongForJiTInAD", true);
                    }

                    // When all incoming groups are created, the auto groups are evaluated instead
                    // of the managed ones; the SAML variant always passes the managed groups.
                    final List<ManagedGroup> managedOrAutoGroups = idp.isCreateAllIncomingGroups() ? idp.getAutoGroups() : idp.getManagedGroups();
                    oidcResponseEvaluator.evaluateGroups(username, managedOrAutoGroups,
                            oidcResponseEvaluator.findOidcGroups(profileJson, idp.getIdpGroupsAttributes()),
                            evaluationResult.getGroupEvaluation(), idp.isCreateAllIncomingGroups(), true);
                    final boolean requiredGroupsForCreation = IdpConfManager.hasRequiredGroupsForCreation(idp, evaluationResult.getGroupEvaluation());
                    model.put("hasRequiredGroupsForCreation", requiredGroupsForCreation);
                    // These two keys are set only when a username was found, since they sit inside
                    // the group evaluation branch.
                    model.put("isCreateAllIncomingGroups", idp.isCreateAllIncomingGroups());

                    if (idp.isCreateAllIncomingGroups()) {
                        model.put("autoCreateUserPolicy", idp.getAutoCreateUserPolicy().getKey());
                    }

                    model.put("success", success && requiredGroupsForCreation);

                } else {
                    model.put("success", success);
                }
            }

            // Unlike the SAML variant, the evaluation is stored by record id rather than with a
            // validation result.
            idpConfManager.updateAndStoreTestResults(idp.getId(), record.getId(), evaluationResult);
        }

        TestKerberosAction.addDebugInfo(req, model, connectorConfManager, idpConfManager, kerbConfManager, applicationProperties, userLookupService, "OIDC");

        StringWriter debugInfo = new StringWriter();

        renderer.render("templates/atlaskerb/debuginfo.vm", model, debugInfo);
        model.put("debugInfo", debugInfo);

        checkIfAdIsUsedForJit(idp, model);

        renderer.render("templates/idp-login-test/oidc-test-result.vm", model, resp.getWriter());

    }

    /**
     * Shared by both variants to put the lookup and custom attribute settings into the model.
     * hasCustomUserAttribute counts only the name and email selectors: a given name alone with
     * name and email unset gives false.
     */
    public void addCommonAttributes(IdpConfiguration.UserLookupAttribute userLookupAttribute, IdpConfiguration.UserLookupTransform userLookupTransform,
                                     String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute, String customEmailAttribute, Map<String, Object> model) {
        model.put("userLookupAttribute", userLookupAttribute);
        model.put("userLookupTransform", userLookupTransform);

        model.put("userLookupAttributes", IdpConfiguration.UserLookupAttribute.values());

        model.put("customNameAttribute", customNameAttribute);
        model.put("customGivenNameAttribute", customGivenNameAttribute);
        model.put("customSurnameAttribute", customSurnameAttribute);
        model.put("customEmailAttribute", customEmailAttribute);

        model.put("hasCustomUserAttribute", customNameAttribute != null || customEmailAttribute != null);

        model.put("hasLDAPDirectories", userLookupService.hasActiveLDAPDirectories());
    }


    /**
     * True when any previewed value differs from the stored one. The lookup attribute is compared
     * against the effective value from getUserLookupAttributeFromConfig, and null and empty
     * selectors compare as different.
     */
    private boolean isSettingsDirty(IdpConfiguration idp, List<Pair<UsernameAttribute, String>> newUsernameAttributePriority,
                                    IdpConfiguration.UserLookupAttribute userLookupAttribute,
                                    IdpConfiguration.UserLookupTransform userLookupTransform,
                                    String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute, String customEmailAttribute) {
        return isFirstUsernameAttributeDirty(idp, newUsernameAttributePriority)
                || userLookupAttribute != getUserLookupAttributeFromConfig(idp)
                || userLookupTransform != idp.getUserLookupTransform()
                || !StringUtils.equals(idp.getCustomNameAttribute(), customNameAttribute)
                || !StringUtils.equals(idp.getCustomGivenNameAttribute(), customGivenNameAttribute)
                || !StringUtils.equals(idp.getCustomSurnameAttribute(), customSurnameAttribute)
                || !StringUtils.equals(idp.getCustomEmailAttribute(), customEmailAttribute);
    }

    /**
     * Compares only the first entries. A null or empty list on either side counts as changed.
     * Since && binds tighter than ||, the custom name is compared only when the stored attribute
     * is CUSTOM_SAML_ATTRIBUTE_NAME: two custom entries naming "uid" and "mail" are dirty, while
     * two identical non-custom attributes with different names are not.
     */
    private static boolean isFirstUsernameAttributeDirty(IdpConfiguration idp, List<Pair<UsernameAttribute, String>> newUsernameAttributePriority) {
        List<Pair<UsernameAttribute, String>> currentUsernameAttributePriority = idp.getUsernameAttributePriority();

        if (currentUsernameAttributePriority == null || newUsernameAttributePriority == null || currentUsernameAttributePriority.size() < 1 || newUsernameAttributePriority.size() < 1) {
            return true;
        }

        return currentUsernameAttributePriority.get(0).getLeft() != newUsernameAttributePriority.get(0).getLeft()
                || currentUsernameAttributePriority.get(0).getLeft() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME
                && !StringUtils.equals(currentUsernameAttributePriority.get(0).getRight(), newUsernameAttributePriority.get(0).getRight());
    }

    /**
     * Applies the same conditions as isSettingsDirty to an OIDC provider.
     */
    private boolean isOidcSettingsDirty(IdpConfiguration idp, List<Pair<UsernameAttribute, String>> usernameAttributePriority, IdpConfiguration.UserLookupAttribute userLookupAttribute,
                                        IdpConfiguration.UserLookupTransform userLookupTransform, String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute, String customEmailAttribute
    ) {
       return isFirstUsernameAttributeDirty(idp, usernameAttributePriority)
                || userLookupAttribute != getUserLookupAttributeFromConfig(idp)
                || userLookupTransform != idp.getUserLookupTransform()
                || !StringUtils.equals(idp.getCustomNameAttribute(), customNameAttribute)
                || !StringUtils.equals(idp.getCustomGivenNameAttribute(), customGivenNameAttribute)
                || !StringUtils.equals(idp.getCustomSurnameAttribute(), customSurnameAttribute)
                || !StringUtils.equals(idp.getCustomEmailAttribute(), customEmailAttribute);
    }

    /**
     * The cast throws ClassCastException when the file's root element unmarshals to anything other
     * than a Response.
     */
    private Response parseResponseFile(File responseFile) {
        return (Response) parse(responseFile);
    }

    private AuthnRequest parseRequestFile(File requestFile) {
        return (AuthnRequest) parse(requestFile);
    }

    /**
     * Used for both request and response files. Parse, unmarshalling and I/O failures are wrapped
     * in RuntimeException, so a corrupt recorded file aborts the whole page.
     */
    private XMLObject parse(File file) {
        try (InputStream is = Files.newInputStream(file.toPath())) {
            return XMLObjectSupport.unmarshallFromInputStream(parserPool, is);
        } catch (XMLParserException | UnmarshallingException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the file as UTF-8 one character at a time while the reader reports ready, then parses
     * the whole text as one JSON object; I/O failures become RuntimeException, and text that is
     * not a JSON object makes the JSONObject constructor throw.
     */
    public static JSONObject parseJsonProfile(File responseFile) {
        try (FileInputStream stream = new FileInputStream(responseFile);
             InputStreamReader inputStreamReader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {

            StringBuilder jsonStringBuilder = new StringBuilder();
            while (inputStreamReader.ready()) {
                jsonStringBuilder.append((char) inputStreamReader.read());
            }
            return new JSONObject(jsonStringBuilder.toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A present license adds the license and its validity flag; without one only licenseMissing is
     * set, so the template has to check that flag before reading the license.
     */
    private void checkLicensing(Map<String, Object> model) {
        if (licenseManager.getLicense().isDefined()) {
            final PluginLicense license = licenseManager.getLicense().get();
            model.put("license", license);
            model.put("licenseValid", license.isValid());
        } else {
            model.put("licenseMissing", Boolean.TRUE);
        }
    }
}
