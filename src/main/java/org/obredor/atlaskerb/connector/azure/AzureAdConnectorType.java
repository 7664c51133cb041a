/*
 * Connects the Azure AD directory type to the admin pages and to XML storage. editDirectory fills
 * the model for the edit template. processEditDirectoryPost reads the submitted form, records
 * missing fields, and checks the credentials by listing groups through AzureGraphApi; it returns a
 * new AzureDirectory on success and null when the form must be shown again. persist writes the
 * directory's settings as element attributes, parse reads the same attribute names back, and
 * getConnectorApi turns a stored directory into a Graph client.
 */
package org.obredor.atlaskerb.connector.azure;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.api.ConnectorApiException;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.connector.model.SecurityGroupFilter;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.w3c.dom.Element;

public class AzureAdConnectorType implements ConnectorType {

    /**
     * These constants serve both as model keys and as XML attribute names, so renaming one changes
     * the template keys and the stored format together.
     */
    private static final String TENANT_ID = "tenantId";
    private static final String APPLICATION_ID = "applicationId";
    private static final String APPLICATION_SECRET = "applicationSecret";
    private static final String USE_SAMACCOUNT_NAME = "useSAMAccountName";

    @Override
    public ConnectorAPI getConnectorApi(Directory directory) {
        // Any Directory that is not an AzureDirectory makes this cast throw ClassCastException.
        AzureDirectory adir = (AzureDirectory) directory;

        // The client receives the stored SAM flag and the directory's group filter, so a sync
        // applies both.
        return new AzureGraphApi(adir.getTenantId(), adir.getApplicationId(), adir.getApplicationSecret(), adir.isUseSAMAccountName(), directory.getSecurityGroupFilter());
    }

    @Override
    public String getKey() {
        return "AZURE_AD";
    }

    @Override
    public String getEditDirectoryTemplate() {
        return "azure/edit-connector.vm";
    }

    @Override
    public Directory processEditDirectoryPost(MultipartHttpRequest multipartRequest, Map<String, Object> model, Directory existingConnector, Directory.Common common) {
        // The redirect URL is set first so that every return path, including the null returns,
        // gives the template this URL.
        model.put("redirectUrl", getRedirectUrl(multipartRequest));
        String tenantId = multipartRequest.getParameter("tenantId").trim();
        String applicationId = multipartRequest.getParameter("applicationId").trim();
        // When editing, the secret starts as the stored one, so a blank secret field keeps the old
        // secret; applicationSecretDefined tells the template that a secret exists without sending
        // its value.
        String applicationSecret = null;
        if (existingConnector != null) {
            AzureDirectory dir = (AzureDirectory) existingConnector;
            applicationSecret = dir.getApplicationSecret();
            model.put("applicationSecretDefined", true);
        }

        String newAppSecret = multipartRequest.getParameter("applicationSecret");
        if (newAppSecret != null) {
            newAppSecret = newAppSecret.trim();
        }
        // A non-blank submitted secret replaces the stored one and is echoed as suppliedSecret so
        // a redisplayed form keeps it. For example, an edit with a blank field keeps the stored
        // secret with the flag true, while " abc " becomes "abc" with the flag false.
        if (newAppSecret != null && !newAppSecret.isEmpty()) {
            applicationSecret = newAppSecret;
            model.put("suppliedSecret", newAppSecret);
            model.put("applicationSecretDefined", false);
        }

        // The set is put in the model before it is filled, so the template sees every name added
        // below.
        Set<String> missingFields = new HashSet<>();
        model.put("missingFields", missingFields);

        if (tenantId.isEmpty()) {
            missingFields.add(TENANT_ID);
        }
        if (applicationId.isEmpty()) {
            missingFields.add(APPLICATION_ID);
        }
        if (applicationSecret == null || applicationSecret.isEmpty()) {
            missingFields.add(APPLICATION_SECRET);
        }
        model.put(TENANT_ID, tenantId);
        model.put(APPLICATION_ID, applicationId);

        model.put("requiredFields", true);

        // A null return means no directory was produced, and the model then holds missingFields
        // and the entered values for redisplay.
        if (!missingFields.isEmpty()) {
            return null;
        }
        try {
            // The credentials are checked by paging through the groups with a no-op handler, so a
            // token or Graph failure surfaces here as ConnectorApiException. The SAM flag has no
            // effect because only groups are read, and a new connector uses the
            // security-groups-only filter.
            AzureGraphApi connectorAPI = new AzureGraphApi(tenantId, applicationId, applicationSecret, false, existingConnector == null ? SecurityGroupFilter.SECURITY_GROUPS_ONLY : existingConnector.getSecurityGroupFilter());
            connectorAPI.findAllGroups((groupItem) -> {
                // Do nothing
            });
            // An edited connector keeps its useSAMAccountName, which is set on the user filtering
            // page; a new one starts with false.
            return new AzureDirectory(common, tenantId, applicationId, applicationSecret,
                    existingConnector != null && ((AzureDirectory) existingConnector).isUseSAMAccountName());
        } catch (ConnectorApiException e) {
            // The exception goes into the model as jsonException so the form can show the Graph
            // error beside the entered values.
            model.put(TENANT_ID, tenantId);
            model.put(APPLICATION_ID, applicationId);
            model.put("jsonException", e);
            return null;
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked because this method declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDisplayName() {
        return "Azure AD";
    }

    @Override
    public void persist(Directory directory, Element element) {
        AzureDirectory dir = (AzureDirectory) directory;
        // The SAM flag is written as "true" or "false", and parse reads it back with
        // Boolean.parseBoolean.
        element.setAttribute(TENANT_ID, dir.getTenantId());
        element.setAttribute(APPLICATION_ID, dir.getApplicationId());
        element.setAttribute(APPLICATION_SECRET, dir.getApplicationSecret());
        element.setAttribute(USE_SAMACCOUNT_NAME, String.valueOf(dir.isUseSAMAccountName()));
    }

    @Override
    public IdpConfiguration.Kind getIdentityProviderKind() {
        return IdpConfiguration.Kind.AZURE_AD;
    }

    @Override
    public void editDirectory(HttpServletRequest request, Directory directory, Map<String, Object> model) {
        model.put("redirectUrl", getRedirectUrl(request));
        if (directory != null) {
            AzureDirectory dir = (AzureDirectory) directory;
            model.put(TENANT_ID, dir.getTenantId());
            model.put(APPLICATION_ID, dir.getApplicationId());
            // Only whether a secret is stored reaches the model, never the secret itself.
            model.put("applicationSecretDefined", (dir.getApplicationSecret() != null));
        }
    }

    private String getRedirectUrl(HttpServletRequest req) {
        try {
            URI uri = new URI(req.getRequestURL().toString());
            URI serviceUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), req.getContextPath() + "/kantegasso/azac", null, null);
            return serviceUri.toString();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Directory parse(Element element, Directory.Common common) {
        // A missing useSAMAccountName attribute comes back from getAttribute as an empty string,
        // which parses as false.
        return new AzureDirectory(common, element.getAttribute(TENANT_ID), element.getAttribute(APPLICATION_ID), element.getAttribute(APPLICATION_SECRET), Boolean.parseBoolean(element.getAttribute(USE_SAMACCOUNT_NAME)));
    }
}
