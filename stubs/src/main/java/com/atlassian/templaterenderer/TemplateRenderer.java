// Stand-in for the host's API (Atlassian Template Renderer): only the members this plug-in calls.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    /** Renders the template at this class-path location with the context's values into the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
