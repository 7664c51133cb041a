// Stand-in for the host (example host): the product's name, version, base URL and home directory.
package examplehost;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.File;

/** The example host runs as "jira" (display name "JIRA") or "confluence" (display name "Confluence") on localhost. */
public class HostApplicationProperties implements ApplicationProperties {
    private final String displayName;
    private final String version;
    private final String baseUrl;
    private final File homeDirectory;

    public HostApplicationProperties(String product, File homeDirectory, int port) {
        switch (product.toLowerCase()) {
            case "jira":
                displayName = "JIRA";
                version = "9.12.2";
                break;
            case "confluence":
                displayName = "Confluence";
                version = "8.5.4";
                break;
            default:
                throw new IllegalArgumentException("Product must be jira or confluence, not " + product);
        }
        this.homeDirectory = homeDirectory;
        this.baseUrl = "http://localhost:" + port;
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return baseUrl;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public File getHomeDirectory() {
        return homeDirectory;
    }
}
