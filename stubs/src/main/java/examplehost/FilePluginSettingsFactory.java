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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Global settings in {@code <home>/plugin-settings.properties}, written on every change. A String
 * is stored under its key as it is; a List of Strings under {@code key#list} and a Map of Strings
 * under {@code key#map}, each as JSON.
 */
public class FilePluginSettingsFactory implements PluginSettingsFactory {
    private static final String LIST = "#list";
    private static final String MAP = "#map";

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
            synchronized (properties) {
                String value = properties.getProperty(key);
                if (value != null) {
                    return value;
                }
                String list = properties.getProperty(key + LIST);
                if (list != null) {
                    List<String> result = new ArrayList<>();
                    new JSONArray(list).forEach(item -> result.add((String) item));
                    return result;
                }
                String map = properties.getProperty(key + MAP);
                if (map != null) {
                    Map<String, String> result = new LinkedHashMap<>();
                    JSONObject json = new JSONObject(map);
                    json.keySet().forEach(k -> result.put(k, json.getString(k)));
                    return result;
                }
                return null;
            }
        }

        @Override
        public Object put(String key, Object value) {
            synchronized (properties) {
                Object previous = get(key);
                clear(key);
                if (value instanceof String) {
                    properties.setProperty(key, (String) value);
                } else if (value instanceof List) {
                    properties.setProperty(key + LIST, new JSONArray((List<?>) value).toString());
                } else if (value instanceof Map) {
                    properties.setProperty(key + MAP, new JSONObject((Map<?, ?>) value).toString());
                } else if (value != null) {
                    throw new IllegalArgumentException("Setting " + key + " must be a String, List or Map, not " + value.getClass().getName());
                }
                save();
                return previous;
            }
        }

        @Override
        public Object remove(String key) {
            return put(key, null);
        }

        private void clear(String key) {
            properties.remove(key);
            properties.remove(key + LIST);
            properties.remove(key + MAP);
        }
    }
}
