// Stand-in for Bukkit's PluginDescriptionFile: what the plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        yaml = new Yaml().load(in);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getCommands() {
        return (Map<String, Object>) yaml.get("commands");
    }

    /**
     * True when plugin.yml gives the node {@code default: true}, so that every player has it.
     */
    public boolean isTrueByDefault(String node) {
        Map<?, ?> permissions = (Map<?, ?>) yaml.get("permissions");
        Map<?, ?> permission = permissions == null ? null : (Map<?, ?>) permissions.get(node);
        // Only true grants the node here. Bukkit's "not op" also grants it to non-operators.
        return permission != null && Boolean.TRUE.equals(permission.get("default"));
    }
}
