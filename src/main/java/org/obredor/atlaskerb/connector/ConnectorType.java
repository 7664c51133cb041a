package org.obredor.atlaskerb.connector;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.connector.api.ConnectorAPI;
import org.obredor.atlaskerb.connector.model.Directory;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.w3c.dom.Element;

/**
 * A kind of connector directory: its form, its XML settings and the API that reads it. Known to
 * ConnectorConfManager under {@link #getKey()}, which is also the kind of its directories.
 */
public interface ConnectorType {

    String getKey();

    String getDisplayName();

    /**
     * The kind of identity provider whose users this connector's directories hold.
     */
    IdpConfiguration.Kind getIdentityProviderKind();

    ConnectorAPI getConnectorApi(Directory directory);

    String getEditDirectoryTemplate();

    /**
     * Fills the form's model for a new connector (directory null) or an existing one.
     */
    void editDirectory(HttpServletRequest request, Directory directory, Map<String, Object> model);

    /**
     * Reads the posted form. Returns the directory to save, or null to show the form again with
     * the model filled here.
     */
    Directory processEditDirectoryPost(MultipartHttpRequest multipartRequest, Map<String, Object> model, Directory existingConnector, Directory.Common common);

    /**
     * Writes the type's own settings onto the given element; {@link #parse} reads them back.
     */
    void persist(Directory directory, Element element);

    Directory parse(Element element, Directory.Common common);
}
