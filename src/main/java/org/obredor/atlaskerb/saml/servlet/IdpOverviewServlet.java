/*
 * Renders the read-only admin summary of one identity provider, found by the ID read from the
 * request, and returns 404 when none matches. It fills the template model with the provider's
 * settings, a pre-built HTML list of its username attribute priority, and the matching connectors.
 * It also adds summaries of SAML signing certificates, the first recorded test, and the active
 * user directories linked to the provider.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.obredor.atlaskerb.DateTool;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.CertTool;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.TestRecord;
import org.obredor.atlaskerb.userlookup.UserLookupService;

public class IdpOverviewServlet extends RequireAdminServlet {

    private final IdpConfManager idpConfManager;
    private final UserLookupService userLookupService;
    private final ApplicationProperties applicationProperties;

    private final ConnectorConfManager connectorConfManager;

    @Inject
    public IdpOverviewServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.idpConfManager = bucket.getIdpConfManager();
        this.userLookupService = bucket.getUserLookupService();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.applicationProperties = bucket.getApplicationProperties();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> model = newModel(req);

        resp.setContentType("text/html");

        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration idpConfig = idpConfManager.getIdentityProviderById(id);

        if (null == idpConfig) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        model.put("topMenu", "SAML");
        model.put("menuItem", "overview");
        model.put("idp", idpConfig);

        // Built as an HTML string for the usernameAttributesWithHTML key: entries are numbered
        // from 1 and each ends in <br>. Take two entries where A and B are the display names and
        // the second is the custom attribute named uid: the result is 1. A<br>2. B: "uid"<br>.
        String usernameAttributes = "";
        List<Pair<UsernameAttribute, String>> attributePriority = idpConfig.getUsernameAttributePriority();
        if (attributePriority != null) {
            for (int i = 0; i < attributePriority.size(); i++) {
                usernameAttributes += (i + 1) + ". " + attributePriority.get(i).getLeft().getDisplayName();
                if (attributePriority.get(i).getLeft() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME) {
                    // Only custom-attribute entries show their name. A blank name shows as an
                    // italic empty marker, and a non-blank one is HTML-escaped so that characters
                    // such as < show as text rather than markup.
                    usernameAttributes += ": \"" + (StringUtils.isBlank(attributePriority.get(i).getRight()) ? "<i>empty</i>" : StringEscapeUtils.escapeHtml4(attributePriority.get(i).getRight())) + "\"";
                }
                usernameAttributes += "<br>";
            }
        }
        model.put("usernameAttributesWithHTML", usernameAttributes);
        model.put("displayName", applicationProperties.getDisplayName());
        model.put("defaultGroups", idpConfManager.commaSeparated(idpConfig.getDefaultGroups()));
        model.put("knownDomains", idpConfig.getKnownDomains());
        model.put("matchingConnectors", connectorConfManager.findMatchingConnectors(idpConfig.getKind()));
        model.put("connectorTypes", connectorConfManager.getConnectorTypes());
        model.put("dateTool", new DateTool());
        model.put("userTestURL", idpConfManager.getServiceProviderNonAdminTestUrl(req, id));
        model.put("selectedUserLookupTransform", idpConfig.getUserLookupTransform().toString());
        model.put("isSingleLogoutEnabled", idpConfig.isSingleLogoutEnabled());

        // Only SAML providers get validationCerts; for other providers this key stays absent from
        // the model.
        idpConfig.ifSaml((samlConf) -> {
            List<byte[]> signingCerts = samlConf.getSigningCerts();
            // Each stored signing certificate's bytes are parsed with CertTool and reduced to a
            // JSON object of display fields. The fingerprint is computed from the raw bytes rather
            // than from the parsed certificate.
            List<JSONObject> validationCerts = io.vavr.collection.List.ofAll(signingCerts).map((signingCert) -> {
                X509Certificate cert = CertTool.parse(signingCert);
                JSONObject certJson = new JSONObject();
                certJson.put("subjectDn", cert.getSubjectDN().getName());
                certJson.put("notBefore", cert.getNotBefore().toString());
                certJson.put("notAfter", cert.getNotAfter().toString());
                certJson.put("sigAlgName", cert.getSigAlgName());
                certJson.put("keySize", String.valueOf(CertTool.getKeySize(cert)));
                certJson.put("fingerPrint", CertTool.fingerPrint(signingCert));
                return certJson;
            }).asJava();
            model.put("validationCerts", validationCerts);
        });

        // latestTest is the first element of the recorded tests, and it is left out of the model
        // when there are none.
        List<TestRecord> recordedTests = idpConfManager.getRecordedTests(idpConfig.getId());
        if (!recordedTests.isEmpty())
            model.put("latestTest", recordedTests.iterator().next());

        // Active user directories linked to this identity provider
        List<Directory> matchingUserDirectories = new ArrayList<>();
        // Keeps the active directories whose ID is in the provider's matched directory IDs, in the
        // order the lookup service returns them; matched directories that are not active are
        // omitted.
        for (Directory directory : userLookupService.getActiveUserDirectories()) {
            if (idpConfig.getRedirectProperties().getMatchedUserDirectoryIds().contains(directory.getId()))
                matchingUserDirectories.add(directory);
        }
        model.put("matchingUserDirectories", matchingUserDirectories);

        getTemplateRenderer().render("templates/saml/idp-overview.vm", model, resp.getWriter());
    }


}
