/*
 * Serves the admin page for viewing and editing one identity provider, either OIDC or SAML, chosen
 * by the ID that IdpConfManager.IdpServletUtil reads from the request. A GET loads the
 * configuration, and renderPage builds the template model from it and the request's ID. For
 * OIDC providers, renderPage also contacts the provider's discovery endpoint to list its supported
 * scopes and its advertised issuer. A POST with action editIdp makes a builder from the stored
 * configuration, applies and validates the submitted form fields, and then either re-renders the
 * page with error flags or saves the rebuilt configuration and redirects.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.kantegasso.oidc.OidcData;

import io.vavr.collection.CharSeq;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Vector;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.IdpConfigurationBuilder;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.ResumeOidcLoginServlet;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlXmlParser;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdpIntegrationServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;
    private final ApplicationProperties applicationProperties;

    private final UserLookupService userLookupService;
    private final HostApp hostApp;

    private final OidcLibWrapper oidcLibWrapper;

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Inject
    public IdpIntegrationServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
        this.userLookupService = bucket.getUserLookupService();
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.oidcLibWrapper = bucket.getOidcLibWrapper();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String requestId = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(requestId);
        renderPage(req, resp, newModel(req), configuration, requestId);
    }

    /**
     * Replaces every character with an asterisk, so a five-character secret becomes "*****".
     * doPost compares submissions against this value to tell whether the secret was left
     * unchanged. The cast means this only works when configuration is an OIDC provider.
     */
    private String getMaskedClientSecret(IdpConfiguration configuration) {
        return ((OidcIdpConfiguration) configuration).getClientSecret().replaceAll(".", "*");
    }

    /**
     * requestId is the provider ID of this request; it builds the per-provider login, test and
     * metadata URLs.
     */
    private void renderPage(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> model,
                            IdpConfiguration configuration, String requestId) throws IOException {
        resp.setContentType("text/html");

        // An unknown provider ID gives a 404 with no page body.
        if (configuration == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // Reloads the provider by the ID in the current request, replacing what was passed in.
        configuration = idpConfManager.getIdentityProviderById(IdpConfManager.IdpServletUtil.getId(req));

        if (configuration.isOidc()) {
            OidcIdpConfiguration idpConfig = (OidcIdpConfiguration) configuration;

            // Try to get the supported scopes
            List<String> scopesSupported = List.empty();
            String knownIssuer = null;
            // Builds OIDC library data from the stored settings. Only when a non-blank discovery
            // URL is present does it fetch the discovery document; without one, the data passes
            // through unchanged. Any failure arrives as a Left message.
            Either<String, OidcData> maybeOidcData = oidcLibWrapper.createOidcData(
                HashMap.of(
                    "client_id", idpConfig.getClientId(),
                    "client_secret", idpConfig.getClientSecret(),
                    "discovery_url", idpConfig.getDiscoveryUrl(),
                    "workaround", idpConfig.getOidcLibRepresentation(),
                    "issuer_allowlist", idpConfig.getIssuerAllowList()
                )
            ).flatMap((data) ->
                data.get("discovery_url")
                    .filter(StringUtils::isNotBlank)
                    .isDefined()
                        ? oidcLibWrapper.discover(data)
                        : Either.right(data)
            );
            // A failure is only logged: the page still renders, with an empty scope list and a
            // null known issuer.
            if (maybeOidcData.isLeft()) {
                log.warn(ErrorUtils.createErrorMessage("KSSO-GY912UU9Q2", maybeOidcData.getLeft()));
            } else {
                OidcData oidcData = maybeOidcData.get();
                scopesSupported = oidcData.getScopesSupported();

                Option<JSONObject> maybeDiscovery =
                    oidcData.get("discovery", JSONObject.class);
                // The issuer is read from the discovery document only when it has an issuer key;
                // otherwise knownIssuer stays null in the model.
                if (!maybeDiscovery.isEmpty()) {
                    JSONObject discovery = maybeDiscovery.get();
                    if (discovery.has("issuer")) {
                        knownIssuer = discovery.getString("issuer");
                    }
                }
            }

            model.put("scopesSupported", scopesSupported);
            Set<String> savedScopes = idpConfig.getScope();
            // Saved scopes are joined with commas for the form, so {openid, email} gives
            // "openid,email", in the Set's iteration order.
            model.put("savedScopes", String.join(",", savedScopes));
            model.put("knownIssuer", knownIssuer);
            String[] issuerAllowList = idpConfig.getIssuerAllowList();
            model.put("issuerAllowList", issuerAllowList);
            // The allow list goes into the model twice: as an array, and as one text value in the
            // same form that doPost parses from the issuerAllowListString parameter.
            String issuerAllowListString = ListParseUtils.iterableToCommaSeparatedAndSpacedString(
                Arrays.asList(issuerAllowList)
            );
            model.put("issuerAllowListString", issuerAllowListString);
        }

        model.put("topMenu", "SAML");
        model.put("menuItem", "providerSettings");

        model.put("usernameAttributes", UsernameAttribute.values());
        java.util.List<Pair<UsernameAttribute, String>> usernameAttributePriority = configuration.getUsernameAttributePriority();
        // Only the first priority entry supplies the custom attribute name for the form; a null or
        // empty priority list leaves this key out of the model.
        if (usernameAttributePriority != null && usernameAttributePriority.size() > 0) {
            model.put("customUsernameAttributeName", usernameAttributePriority.get(0).getRight());
        }
        model.put("idp", configuration);

        model.put("callbackUrl", ResumeOidcLoginServlet.getCallbackUrl(applicationProperties));
        model.put("canAddUser", hostApp.canAddUser());
        model.put("samlConfigURL", idpConfManager.getIdpConfigUrl(req));
        model.put("serviceURL", idpConfManager.getServiceProviderLoginUrl(req, requestId));
        model.put("testingURL", idpConfManager.getServiceProviderTestUrl(req, requestId));
        model.put("metadataURL", idpConfManager.getServiceProviderMetadataUrl(req, requestId));
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("defaultGroups", idpConfManager.commaSeparated(configuration.getDefaultGroups()));
        model.put("serverName", req.getServerName());
        model.put("activeUserDirectories", userLookupService.getActiveUserDirectories());
        model.put("test", req.getParameter("test"));
        if (configuration.isOidc()) {
            // The form gets the masked secret; doPost treats a submission equal to it as meaning
            // the secret was not edited.
            model.put("maskedClientSecret", getMaskedClientSecret(configuration));
        }

        getTemplateRenderer().render("templates/saml/idp-integration.vm", model, resp.getWriter());
    }


    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String id = IdpConfManager.IdpServletUtil.getId(req);

        // add-issuer is checked only for presence, while the value of delete-issuer is the issuer
        // to remove.
        String addIssuer = req.getParameter("add-issuer");
        String deleteIssuer = req.getParameter("delete-issuer");

        String action = req.getParameter("action");
        // Any other action skips editing and goes straight to the redirect.
        if ("editIdp".equals(action)) {
            IdpConfiguration existing = idpConfManager.getIdentityProviderById(id);

            // Collects error flags from both the kind-specific checks and the common checks; any
            // entry stops the save.
            Map<String, Object> validationErrors = new java.util.HashMap<>();

            // fold picks the OIDC or SAML branch by the stored provider's kind, and each branch
            // starts from a builder made from the existing configuration.
            IdpConfigurationBuilder<?, ?> builder = existing.fold(
                oidc -> {
                    IdpConfigurationBuilder.Oidc oidcBuilder = IdpConfigurationBuilder.of(oidc);

                    String clientIdParam = StringUtils.trim(req.getParameter("clientId"));
                    if (StringUtils.isNotEmpty(clientIdParam)) {
                        oidcBuilder.setOidcClientId(clientIdParam);
                    } else {
                        validationErrors.put("clientIdRequired", true);
                    }

                    // A value equal to the masked form means the admin did not edit the secret, so
                    // the builder is not given a new one. For example, a stored "abc" renders as
                    // "***", and submitting "***" sets nothing.
                    String clientSecretParam = StringUtils.trim(req.getParameter("clientSecret"));
                    if (StringUtils.isNotEmpty(clientSecretParam)) {
                        if (!clientSecretParam.equals(getMaskedClientSecret(oidc))){
                            oidcBuilder.setOidcClientSecret(clientSecretParam);
                        }
                    } else {
                        validationErrors.put("clientSecretRequired", true);
                    }

                    // The discovery URL is optional: a blank value sets nothing, while a non-blank
                    // value must pass URI validation or it raises an error flag.
                    String discoveryUrl = StringUtils.trim(req.getParameter("discoveryUrl"));
                    if (StringUtils.isNotEmpty(discoveryUrl)) {
                        if (HttpUrlUtils.validateURI(discoveryUrl)) {
                            oidcBuilder.setOidcDiscoveryUrl(discoveryUrl);
                        } else {
                            validationErrors.put("discoveryUrlInvalid", true);
                        }
                    }

                    String oidcScopesString = StringUtils.trim(req.getParameter("oidcScopes"));
                    Set<String> oidcScopes = SamlXmlParser.parseSet(oidcScopesString);
                    oidcBuilder.setScopes(oidcScopes);

                    // Parses the comma-separated allow list after removing all whitespace, so "
                    // a.example, b.example " becomes [a.example, b.example]. A missing parameter
                    // gives an empty list.
                    List<String> oidcIssuerAllowList =
                        Option.of(req.getParameter("issuerAllowListString"))
                            .map(StringUtils::deleteWhitespace)
                            .map(CharSeq::of)
                            .map(s -> s.split(","))
                            .getOrElse(Vector.empty())
                            .map(CharSeq::toString)
                            .toList();
                    // Delete wins when both buttons are present, and it removes every entry equal
                    // to the given value.
                    if (Objects.nonNull(deleteIssuer)) {
                        oidcIssuerAllowList = oidcIssuerAllowList.filter((issuer) -> !Objects.equals(issuer, deleteIssuer));
                    } else if (Objects.nonNull(addIssuer)) {
                        // push prepends, so a newly added issuer comes first; if add-issuer-value
                        // is missing, the list is unchanged.
                        oidcIssuerAllowList = Option.of(req.getParameter("add-issuer-value"))
                            .map(StringUtils::deleteWhitespace)
                            .map(oidcIssuerAllowList::push)
                            .getOrElse(oidcIssuerAllowList);
                    }

                    String[] oidcIssuerAllowArray = oidcIssuerAllowList.asJava().toArray(new String[0]);
                    oidcBuilder.setIssuerAllowList(oidcIssuerAllowArray);

                    return oidcBuilder;
                },
                saml -> {
                    IdpConfigurationBuilder.Saml samlBuilder = IdpConfigurationBuilder.of(saml);

                    String location = StringUtils.trim(req.getParameter("location"));
                    if (!StringUtils.isEmpty(location)) {
                        if (HttpUrlUtils.validateURI(location)) {
                            samlBuilder.setIdpUrl(location);
                        } else {
                            validationErrors.put("locationInvalid", true);
                        }
                    } else {
                        validationErrors.put("locationRequired", true);
                    }

                    return samlBuilder;
                }
            );

            // The name is required for both kinds. It is checked after fold, so its error joins
            // any kind-specific ones.
            String name = StringUtils.trim(req.getParameter("name"));
            if (StringUtils.isNotEmpty(name)) {
                builder.setName(name);
            } else {
                validationErrors.put("nameRequired", true);
            }

            String userLookupAttributeParam = StringUtils.trim(req.getParameter("userLookupAttribute"));
            if (!StringUtils.isEmpty(userLookupAttributeParam)) {
                // Enum.valueOf throws IllegalArgumentException for a value that is not a constant
                // name, and this method does not catch it.
                builder.setUserLookupAttribute(IdpConfiguration.UserLookupAttribute.valueOf(userLookupAttributeParam));
            }
            // With errors present, nothing is saved; the page re-renders with the error flags and
            // the location tab active.
            if (!validationErrors.isEmpty()) {
                Map<String, Object> model = newModel(req);
                model.putAll(validationErrors);
                model.put("activeTab", "location");
                renderPage(req, resp, model, existing, id);
                return;
            }
            idpConfManager.updateIdpConfiguration(builder.build());
        }
        // A test parameter sends the admin to the evaluate-test URL with that test ID appended as
        // ?id=; otherwise the redirect is relative, back to this page.
        String testId = req.getParameter("test");
        if (testId != null) {
            resp.sendRedirect(idpConfManager.getServiceProviderEvaluateTestUrl(req, id)+"?id="+testId);
        } else {
            resp.sendRedirect("idp-integration");
        }



    }

}
