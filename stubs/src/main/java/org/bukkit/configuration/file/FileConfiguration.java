// Stand-in for Bukkit's YAML configuration: top-level keys read and written with SnakeYAML; a key
// that the saved file lacks falls back to the plug-in's bundled defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Map<String, Object> defaults;
    private final Map<String, Object> values;
    private boolean copyDefaults;

    public FileConfiguration(InputStream defaults, File file) throws IOException {
        this.defaults = read(defaults == null ? null : new InputStreamReader(defaults, StandardCharsets.UTF_8));
        this.values = read(file.exists() ? Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8) : null);
    }

    private static Map<String, Object> read(Reader reader) throws IOException {
        if (reader == null) {
            return new LinkedHashMap<>();
        }
        try (Reader in = reader) {
            Map<String, Object> map = new Yaml().load(in);
            return map == null ? new LinkedHashMap<String, Object>() : map;
        }
    }

    /**
     * Bukkit keeps copyDefaults in an options object; here the configuration is its own.
     */
    public FileConfiguration options() {
        return this;
    }

    public FileConfiguration copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    private Object get(String path) {
        // Only top-level keys: a.b is looked up as one key, whereas Bukkit reads b inside section
        // a.
        return values.containsKey(path) ? values.get(path) : defaults.get(path);
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public void save(File file) throws IOException {
        Map<String, Object> saved = new LinkedHashMap<>(copyDefaults ? defaults : new LinkedHashMap<String, Object>());
        saved.putAll(values);
        file.getParentFile().mkdirs();
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            new Yaml(options).dump(saved, out);
        }
    }
}
