// Stand-in for the host (example host): the template renderer, handing on to Velocity with templates from the class path.
package examplehost;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;

public class VelocityTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine engine;

    public VelocityTemplateRenderer() {
        Properties config = new Properties();
        config.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        config.setProperty("resource.loader.class.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        engine = new VelocityEngine(config);
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), writer);
        writer.flush();
    }
}
