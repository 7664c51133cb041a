package org.obredor.atlaskerb;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import io.vavr.collection.List;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.utils.HttpUrlUtils;

/**
 * Base of the admin pages: only the host's system administrators get through. An anonymous
 * visitor is sent to the product's login page with os_destination back to the page; a logged-in
 * user who is no system administrator gets 403.
 */
public abstract class RequireAdminServlet extends HttpServlet {

    /**
     * The products' login forms; the one the host adapter takes for its main login page is used.
     */
    private static final List<String> LOGIN_FORMS = List.of("/login.jsp", "/login.action");

    private final UserManager userManager;
    private final TemplateRenderer templateRenderer;
    private final HostApp hostApp;

    protected RequireAdminServlet(RequireAdminServletDependencyBucket bucket) {
        this.userManager = bucket.getUserManager();
        this.templateRenderer = bucket.getTemplateRenderer();
        this.hostApp = bucket.getHostAppFactory().getInstance();
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String username = userManager.getRemoteUsername(req);
        if (username == null) {
            redirectToLogin(req, resp);
            return;
        }
        if (!userManager.isSystemAdmin(username)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (expectsMultipart() && StringUtils.startsWithIgnoreCase(req.getContentType(), "multipart/form-data")) {
            req = new MultipartHttpRequest(req);
        }
        super.service(req, resp);
    }

    /**
     * "/plugins/servlet/x" with query "id=1" gives os_destination=%2Fplugins%2Fservlet%2Fx%3Fid%3D1.
     */
    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String destination = HttpUrlUtils.getInternalPath(req);
        if (StringUtils.isNotBlank(req.getQueryString())) {
            destination += "?" + req.getQueryString();
        }
        String loginPage = LOGIN_FORMS.find(hostApp::isMainLoginPage).getOrElse(hostApp::getLoginPage);
        resp.sendRedirect(req.getContextPath() + loginPage + "?os_destination=" + HttpUrlUtils.urlEncode(destination));
    }

    /**
     * A subclass whose forms post multipart/form-data returns true; its requests then carry the
     * form fields as parameters.
     */
    protected boolean expectsMultipart() {
        return false;
    }

    /**
     * Every page model starts with the plug-in key, its web resource and the context path.
     */
    protected Map<String, Object> newModel(HttpServletRequest req) {
        Map<String, Object> model = new HashMap<>();
        String pluginKey = PluginKey.getPluginKey();
        model.put("pluginKey", pluginKey);
        model.put("pluginResource", pluginKey + ":entrypoint-atlaskerb");
        model.put("contextPath", req.getContextPath());
        return model;
    }

    protected TemplateRenderer getTemplateRenderer() {
        return templateRenderer;
    }
}
