// Stand-in for the game server's API: plugin.yml as read from a plug-in's jar or classes folder.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        Object root = new Yaml().load(in);
        yaml = root instanceof Map ? (Map<String, Object>) root : new LinkedHashMap<>();
    }

    public String getName() {
        // A missing key gives the text "null" here; Bukkit rejects such a file.
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** Command name to its settings (usage and the like). */
    public Map<String, Map<String, Object>> getCommands() {
        Object c = yaml.get("commands");
        return c instanceof Map ? (Map<String, Map<String, Object>>) c : new LinkedHashMap<>();
    }

    /** Permission name to its settings (default and the like). */
    public Map<String, Map<String, Object>> getPermissions() {
        Object p = yaml.get("permissions");
        return p instanceof Map ? (Map<String, Map<String, Object>>) p : new LinkedHashMap<>();
    }
}
