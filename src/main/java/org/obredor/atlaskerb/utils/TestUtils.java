package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.user.UserManager;
import com.kantegasso.oidc.OidcData;

import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.saml.IdpConfManager;

/**
 * Helpers for login tests. A test run is recorded by IdpConfManager under the provider's tests
 * directory; for OIDC the test id is the login's state value.
 */
public class TestUtils {

    private TestUtils() {
    }

    /**
     * A login started with a "test" parameter, with or without a value, is a test.
     */
    public static boolean isTest(HttpServletRequest request) {
        return request.getParameter("test") != null;
    }

    /**
     * An administrator is sent to the evaluate-test page of the recorded test. Anyone else only
     * returns to the product's start page: the result is for the administrators to read.
     */
    public static String testResultURL(HttpServletRequest request, IdpConfiguration idpConfiguration,
                                       IdpConfManager idpConfManager, UserManager userManager, String testId) {
        if (HttpUrlUtils.isSystemAdmin(userManager, request)) {
            return idpConfManager.getServiceProviderEvaluateTestUrl(request, idpConfiguration.getId())
                    + "?id=" + HttpUrlUtils.urlEncode(testId);
        }
        return request.getContextPath() + "/";
    }

    public static void renderTestResult(HttpServletRequest request, HttpServletResponse response, IdpConfiguration idpConfiguration,
                                        IdpConfManager idpConfManager, UserManager userManager, String testId) throws IOException {
        response.sendRedirect(testResultURL(request, idpConfiguration, idpConfManager, userManager, testId));
    }

    /**
     * Records the OIDC procedure data with the error after the provider answered. Fails when the
     * data holds no state, since the state names the test.
     */
    public static Try<Void> recordTestFailedAfterResponse(IdpConfiguration idpConfiguration, IdpConfManager idpConfManager,
                                                          OidcData oidcData, ErrorUtils.KssoError kssoError,
                                                          ResponseEvaluationCode code) {
        return Try.run(() -> idpConfManager.recordTestOidcDataAfterResponse(
                idpConfiguration.getId(), testId(oidcData), oidcData, kssoError, code));
    }

    public static Try<Void> recordTestProcedureAfterResponse(IdpConfiguration idpConfiguration, IdpConfManager idpConfManager,
                                                             OidcData oidcData, ResponseEvaluationCode code) {
        return Try.run(() -> idpConfManager.recordTestOidcProcedureAfterResponse(
                idpConfiguration.getId(), testId(oidcData), oidcData, code));
    }

    private static String testId(OidcData oidcData) {
        return oidcData.get("state").getOrElseThrow(() -> new IllegalStateException("OIDC data holds no state"));
    }

    /**
     * Procedure files may hold lenient JSON (the recording fallback uses single quotes); the file
     * is parsed and given back as standard JSON, indented for reading.
     */
    public static Try<String> readOidcProcedureJsonRepresentationFromFile(File file) {
        return Try.of(() -> new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).toString(4));
    }
}
