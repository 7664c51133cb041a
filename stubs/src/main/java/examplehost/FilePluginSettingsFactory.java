// Stand-in for the host (example host): SAL plug-in settings, kept in a properties file in the home directory.
package examplehost;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/** Global settings in {@code <home>/plugin-settings.properties}, written on every change; the values are Strings. */
public class FilePluginSettingsFactory implements PluginSettingsFactory {
    private final File file;
    private final Properties properties = new Properties();
    private final PluginSettings globalSettings = new GlobalSettings();

    public FilePluginSettingsFactory(File homeDirectory) throws IOException {
        this.file = new File(homeDirectory, "plugin-settings.properties");
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }

    private void save() {
        try {
            Files.createDirectories(file.getParentFile().toPath());
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                properties.store(writer, "Plug-in settings");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    private class GlobalSettings implements PluginSettings {
        @Override
        public Object get(String key) {
            return properties.getProperty(key);
        }

        @Override
        public Object put(String key, Object value) {
            synchronized (properties) {
                // SAL's PluginSettings also accepts List, Map and Properties values, but this stub
                // stores only Strings, so any other value fails the cast with a
                // ClassCastException.
                Object previous = value == null ? properties.remove(key) : properties.setProperty(key, (String) value);
                save();
                return previous;
            }
        }

        @Override
        public Object remove(String key) {
            return put(key, null);
        }
    }
}
