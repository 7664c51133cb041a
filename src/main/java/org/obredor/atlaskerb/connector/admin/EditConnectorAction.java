/*
 * Serves the admin form for one connector. Both GET and POST load the stored directory named by
 * "id", resolve its ConnectorType with getType and answer 404 when none is found. GET lets the
 * type fill the model and renders the type's template. POST hands the multipart form to the type:
 * a null result renders the form again, and any other result is saved through ConnectorConfManager
 * before a redirect to user filtering.
 */
package org.obredor.atlaskerb.connector.admin;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obredor.atlaskerb.MultipartHttpRequest;
import org.obredor.atlaskerb.RequireAdminServlet;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.connector.ConnectorType;
import org.obredor.atlaskerb.connector.model.Directory;

/**
 * Admin page for a connector's own form: a new connector of the type named by "kind" (or the only
 * type), or the stored one named by "id". A saved form leads on to the connector's user filtering.
 */
public class EditConnectorAction extends RequireAdminServlet {

    private final ConnectorConfManager connectorConfManager;

    @Inject
    public EditConnectorAction(RequireAdminServletDependencyBucket bucket) {
        super(bucket);
        this.connectorConfManager = bucket.getConnectorConfManager();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // getDirectory gives null for a missing id, so a request without one means a new
        // connector.
        Directory existing = connectorConfManager.getDirectory(req.getParameter("id"));
        ConnectorType type = getType(req, existing);
        if (type == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Map<String, Object> model = newModel(req, type, existing);
        // existing is null for a new connector.
        type.editDirectory(req, existing, model);
        render(resp, type, model);
    }

    @Override
    protected boolean expectsMultipart() {
        return true;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Reuses the request when it is already a MultipartHttpRequest and wraps it otherwise;
        // every later parameter read goes through this wrapper.
        MultipartHttpRequest multipartRequest = req instanceof MultipartHttpRequest ? (MultipartHttpRequest) req : new MultipartHttpRequest(req);
        Directory existing = connectorConfManager.getDirectory(multipartRequest.getParameter("id"));
        ConnectorType type = getType(multipartRequest, existing);
        if (type == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Map<String, Object> model = newModel(multipartRequest, type, existing);
        // A new connector gets a null id and the type's kind, and saveOrEdit assigns the id. An
        // edit keeps its common part, so its file is overwritten.
        Directory.Common common = existing == null ? new Directory.Common(null, type.getKey()) : existing.getCommon();
        Directory directory = type.processEditDirectoryPost(multipartRequest, model, existing, common);
        // Null means the form must be shown again; the type has already put what the form needs
        // into the model, and nothing is saved.
        if (directory == null) {
            render(resp, type, model);
            return;
        }
        // Throws an unchecked exception on an unknown kind or when the file cannot be written.
        connectorConfManager.saveOrEdit(directory);
        // directory.getId() is set by this point, since saveOrEdit fills it in for a new
        // connector.
        resp.sendRedirect("user-filtering?id=" + directory.getId());
    }

    /**
     * The stored connector's type; for a new one the type named by "kind", or the only type. An
     * unknown id gives null.
     */
    private ConnectorType getType(HttpServletRequest req, Directory existing) {
        Map<String, ConnectorType> types = connectorConfManager.getConnectorTypes();
        if (existing != null) {
            return types.get(existing.getKind());
        }
        // An id that names no stored connector gives 404 rather than quietly creating a new one.
        if (req.getParameter("id") != null && !req.getParameter("id").isEmpty()) {
            return null;
        }
        String kind = req.getParameter("kind");
        // With one type and no "kind", that type is used. A given kind is looked up, and an
        // unknown kind gives null, hence 404.
        if (kind == null && types.size() == 1) {
            return types.values().iterator().next();
        }
        return kind == null ? null : types.get(kind);
    }

    private Map<String, Object> newModel(HttpServletRequest req, ConnectorType type, Directory existing) {
        Map<String, Object> model = newModel(req);
        model.put("topMenu", "connectors");
        model.put("connectorType", type);
        model.put("kind", type.getKey());
        if (existing != null) {
            // Set only when editing a stored connector.
            model.put("currentConnector", existing);
            model.put("connectorId", existing.getId());
        }
        return model;
    }

    private void render(HttpServletResponse resp, ConnectorType type, Map<String, Object> model) throws IOException {
        resp.setContentType("text/html");
        // The template path is the type's template name under "templates/".
        getTemplateRenderer().render("templates/" + type.getEditDirectoryTemplate(), model, resp.getWriter());
    }
}
