/*
 * Builds a diagnostic page that gathers the plugin's configuration and recorded single sign-on
 * test results into one JSON object, masks secret-valued keys, and renders it pretty-printed
 * through a template. doGet adds one section per manager, wrapping each asJson call in a Try so a
 * failing section becomes an empty object instead of breaking the page. For each enabled identity
 * provider it then turns recorded tests into JSON through buildOidcTestRecordJson or
 * buildSamlTestRecordJson, which read the stored request, response and procedure files located by
 * the IdP configuration manager. scrambleJson runs only after every section, test results
 * included, has been added, so the masking covers the whole object.
 */
package org.obredor.atlaskerb;

import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.List;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcTestRecord;
import org.obredor.atlaskerb.saml.EvaluateTestServlet;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.TestRecord;
import org.obredor.atlaskerb.saml.util.XmlUtils;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.atlaskerb.utils.TestUtils;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugInfoServlet extends RequireAdminServlet {
    private static final Logger log = LoggerFactory.getLogger(DebugInfoServlet.class);

    final ConnectorConfManager connectorConfManager;
    final HostApp hostApp;
    final IdpConfManager idpConfManager;
    final KerbConfManager kerbConfManager;
    final ScimConfManager scimConfManager;
    final TemplateRenderer templateRenderer;
    final UserLookupService userLookupService;

    @Inject
    public DebugInfoServlet(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.connectorConfManager = bucket.getConnectorConfManager();
        // The factory is asked once, at construction, so every request served by this servlet
        // reports the same host application instance.
        this.hostApp = bucket.getHostAppFactory().getInstance();
        this.idpConfManager = bucket.getIdpConfManager();
        this.kerbConfManager = bucket.getKerbConfManager();
        this.scimConfManager = bucket.getScimConfManager();
        this.templateRenderer = bucket.getTemplateRenderer();
        this.userLookupService = bucket.getUserLookupService();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        JSONObject debugInfo = new JSONObject();

        // Try.of on a field cannot fail by itself; mapTry catches whatever asJson throws, and
        // getOrElse substitutes an empty object so the key is still present.
        debugInfo.put(
                "connectorConfManager",
                Try.of(() -> connectorConfManager)
                        .mapTry(ConnectorConfManager::asJson)
                        .getOrElse(new JSONObject())
        );

        // Only each directory's asJson call is guarded here, so the list keeps one entry per
        // directory, with an empty object wherever serialization failed.
        debugInfo.put(
                "connectorDirectories",
                List.ofAll(connectorConfManager.getDirectories())
                        .map(directory -> Try.of(directory::asJson).getOrElse(JSONObject::new))
                        .toJavaList()
        );

        debugInfo.put(
                "scimConfManager",
                Try.of(() -> scimConfManager)
                        .mapTry(ScimConfManager::asJson)
                        .getOrElse(new JSONObject())
        );

        debugInfo.put(
                "idpConfManager",
                Try.of(() -> idpConfManager)
                        .mapTry(IdpConfManager::asJson)
                        .getOrElse(new JSONObject())
        );

        debugInfo.put(
                "idpConfigs",
                List.ofAll(idpConfManager.getIdentityProviders())
                        .map(idpConfiguration -> Try.of(idpConfiguration::asJson).getOrElse(JSONObject::new))
                        .toJavaList()
        );

        // The host application is serialized through the DebugInfo interface's asJson rather than
        // a method of its own class.
        debugInfo.put(
                "hostApp",
                Try.of(() -> hostApp)
                        .mapTry(DebugInfo::asJson)
                        .getOrElse(new JSONObject())
        );

        debugInfo.put(
                "kerbConfManager",
                Try.of(() -> kerbConfManager)
                        .mapTry(KerbConfManager::asJson)
                        .getOrElse(new JSONObject())
        );

        debugInfo.put(
                "userLookupService",
                Try.of(() -> userLookupService)
                        .mapTry(UserLookupService::asJson)
                        .getOrElse(new JSONObject())
        );

        // The results array is attached only after the loop over all providers completes, so an
        // exception escaping a provider's processing leaves the "testResults" key out entirely
        // while the other sections still render.
        try {
            JSONArray testResultsJsonArray = new JSONArray();
            List.ofAll(idpConfManager.getIdentityProviders())
                    .filter(IdpConfiguration::isEnabled)
                    .forEach(idp -> {
                        // Records are fetched per provider and then split by protocol, so a
                        // provider's records of the other protocol never appear in its entry.
                        List<TestRecord> recordedTests = List.ofAll(idpConfManager.getRecordedTests(idp.getId()));
                        if (idp.isOidc()) {
                            // Any exception while building one record's JSON turns the whole array
                            // for this provider into an empty one, logged only at debug level;
                            // collecting into a set means the output order need not follow the
                            // recorded order.
                            JSONArray oidcTestRecords = Try
                                    .of(() -> recordedTests
                                            .filter(testRecord -> testRecord.getSsoProtocol() == IdpConfiguration.SSOProtocol.OIDC)
                                            .map(OidcTestRecord::ofTestRecord)
                                            .map(oidcRecord -> buildOidcTestRecordJson(idp, oidcRecord))
                                            .toJavaSet())
                                    .mapTry(jsonObjects -> new JSONArray(jsonObjects))
                                    .onFailure(t -> log.debug("Failed to add OIDC data to KSSO debug info: ", t))
                                    .getOrElse(new JSONArray());
                            JSONObject oidcJsonTest = new JSONObject();
                            // Each provider adds one single-key object to the array; for example,
                            // an OIDC provider with id 3 yields the key "oidc-test-results-idp-3".
                            oidcJsonTest.put("oidc-test-results-idp-" + idp.getId(), oidcTestRecords);
                            testResultsJsonArray.put(oidcJsonTest);
                        } else {
                            JSONArray samlTestRecords = Try
                                    .of(() -> recordedTests
                                            .filter(record -> record.getSsoProtocol() != IdpConfiguration.SSOProtocol.OIDC)
                                            .map(record -> buildSamlTestRecordJson(idp, record))
                                            .toJavaSet())
                                    .mapTry(jsonObjects -> new JSONArray(jsonObjects))
                                    .onFailure(t -> log.debug("Failed to add SAML data to KSSO debug info: ", t))
                                    .getOrElse(new JSONArray());
                            JSONObject samlJsonTest = new JSONObject();
                            samlJsonTest.put("saml-test-results-idp-" + idp.getId(), samlTestRecords);
                            testResultsJsonArray.put(samlJsonTest);
                        }
                    });
            debugInfo.put("testResults", testResultsJsonArray);
        } catch (Exception e) {
            log.debug("Failed to build test records into debug info: ", e);
        }

        // mask passwords and secrets
        try {
            // Each call walks the entire tree again, replacing any matching key at any depth of
            // nested objects, and of objects inside arrays.
            scrambleJson(debugInfo, "ldap.password");
            scrambleJson(debugInfo, "application.password");
            scrambleJson(debugInfo, "clientSecret");
            scrambleJson(debugInfo, "applicationSecret");
            scrambleJson(debugInfo, "privateKey");
        } catch (Exception e) {
            // A masking failure is logged, but the page is still rendered afterwards.
            log.error("Unable to scramble debug info JSON", e);
        }

        resp.setContentType("text/html");

        Map<String, Object> model = newModel(req);
        model.put("topMenu", "support");
        model.put("menuItem", "debuginfo");
        // toString(4) indents nested levels by four spaces for display in the page.
        model.put("debugInfo", debugInfo.toString(4));
        templateRenderer.render("templates/debuginfo.vm", model, resp.getWriter());
    }

    /**
     * Combines the record's own JSON with the stored OIDC procedure snapshots and the parsed
     * response profile, adding each key only when its file exists; a snapshot whose read returns a
     * failed Try is silently left out.
     */
    @NotNull
    private JSONObject buildOidcTestRecordJson(IdpConfiguration idp, OidcTestRecord oidcRecord) {
        JSONObject testJson = new JSONObject();
        testJson.put("record", oidcRecord.asJson());

        File beforeRequestProcedureFile = idpConfManager.getRecordedTestOidcProcedureFileBeforeRequest(idp.getId(), oidcRecord.getId());
        File initProcedureFile = idpConfManager.getRecordedTestStartedOIDCProcedureFile(idp.getId(), oidcRecord.getId());

        // The before-request snapshot is preferred; when it is absent, the snapshot written when
        // the test started is used instead, under the same key, so the output has at most one of
        // the two.
        if (beforeRequestProcedureFile.exists()) {
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(beforeRequestProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> testJson.put("oidcProcedureJsonBeforeRequest", new JSONObject(jsonString)));
        } else if (initProcedureFile.exists()) {
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(initProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> testJson.put("oidcProcedureJsonBeforeRequest", new JSONObject(jsonString)));
        }

        File afterResponseProcedureFile = idpConfManager.getRecordedTestOidcProcedureFileAfterResponse(idp.getId(), oidcRecord.getId());
        if (afterResponseProcedureFile.exists()) {
            Try<String> oidcProcedureJson = TestUtils.readOidcProcedureJsonRepresentationFromFile(afterResponseProcedureFile);
            oidcProcedureJson.onSuccess(jsonString -> testJson.put("oidcProcedureJsonAfterResponse", new JSONObject(jsonString)));
        }

        File responseFile = idpConfManager.getRecordedOidcTestResponseFile(idp.getId(), oidcRecord.getId());
        if (responseFile.exists()) {
            JSONObject profileJson = EvaluateTestServlet.parseJsonProfile(responseFile);
            testJson.put("profile", profileJson);
        }

        return testJson;
    }

    /**
     * Attaches the recorded SAML AuthnRequest and Response as formatted XML of their parsed DOM,
     * skipping missing files; a parse exception is not caught here and so empties the whole array
     * built for this provider in doGet.
     */
    @NotNull
    private JSONObject buildSamlTestRecordJson(IdpConfiguration idp, TestRecord testRecord) {
        JSONObject testJson = new JSONObject();
        testJson.put("record", testRecord.asJson());
        File requestFile = idpConfManager.getRecordedTestRequestFile(idp.getId(), testRecord.getId());
        if (requestFile.exists()) {
            AuthnRequest authnRequest = XmlUtils.parseRequestFile(requestFile);
            testJson.put("requestXML", XmlUtils.formatXml(authnRequest.getDOM()));
        }
        File responseFile = idpConfManager.getRecordedTestResponseFile(idp.getId(), testRecord.getId());
        if (responseFile.exists()) {
            Response response = XmlUtils.parseResponseFile(responseFile);
            testJson.put("responseXML", XmlUtils.formatXml(response.getDOM()));
        }
        return testJson;
    }

    /**
     * Depth-first replacement of every scalar value stored under key; for example, with key
     * "clientSecret", {"a":{"clientSecret":"x"},"b":[{"clientSecret":"y"},"z"]} becomes one where
     * both secrets read "**********" and "z" is untouched.
     */
    private static void scrambleJson(JSONObject obj, String key) throws Exception {
        Iterator<String> iterator = obj.keys();
        String currentKey = null;

        while (iterator.hasNext()) {
            currentKey = iterator.next();

            // A matching key whose value is an object or array is not replaced but descended into
            // like any other key.
            if (obj.optJSONArray(currentKey) == null && obj.optJSONObject(currentKey) == null &&
                    currentKey.equals(key)) {
                // Replacing the value of an existing key leaves the key set unchanged, so the
                // iteration over keys continues.
                obj.put(currentKey, "**********");

                // Skips the descent checks below, since the value is now a plain string.
                continue;
            }

            if (obj.optJSONObject(currentKey) != null) {
                scrambleJson(obj.getJSONObject(currentKey), key);
            }

            if (obj.optJSONArray(currentKey) != null) {
                JSONArray jArray = obj.getJSONArray(currentKey);

                // Only array elements that are objects are visited; strings and nested arrays
                // inside an array are left as they are.
                for (int i = 0; i < jArray.length(); i++) {
                    if (jArray.optJSONObject(i) != null) {
                        scrambleJson(jArray.getJSONObject(i), key);
                    }
                }
            }
        }
    }
}
