package org.obredor.atlaskerb.kerberos.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import io.vavr.control.Try;

import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.userlookup.UserLookupService;

/**
 * The login tests of the admin pages.
 */
public class TestKerberosAction {

    /**
     * Adds to the model what support needs to read a login test: the product, the request as the
     * plug-in saw it, and the settings of each part (as indented JSON; a part that fails to
     * describe itself shows as an empty object).
     */
    public static void addDebugInfo(HttpServletRequest req, Map<String, Object> model, ConnectorConfManager connectorConfManager,
                                    IdpConfManager idpConfManager, KerbConfManager kerbConfManager,
                                    ApplicationProperties applicationProperties, UserLookupService userLookupService, String protocol) {
        model.put("debugProtocol", protocol);
        model.put("debugProduct", applicationProperties.getDisplayName() + " " + applicationProperties.getVersion());
        model.put("debugBaseUrl", applicationProperties.getBaseUrl(UrlMode.CANONICAL));
        model.put("debugRequestUrl", req.getRequestURL().toString());
        model.put("debugRemoteAddress", kerbConfManager.getRemoteIpAddress(req));
        model.put("debugUserAgent", req.getHeader("User-Agent"));
        model.put("debugKerbConfManager", json(kerbConfManager::asJson));
        model.put("debugIdpConfManager", json(idpConfManager::asJson));
        model.put("debugConnectorConfManager", json(connectorConfManager::asJson));
        model.put("debugUserLookupService", json(userLookupService::asJson));
    }

    private static String json(Supplier<JSONObject> part) {
        return Try.of(part::get).getOrElse(JSONObject::new).toString(4);
    }
}
