// Stand-in for the game server's API: YAML parsed with snakeyaml; a missing or broken file gives an empty configuration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            Object root = new Yaml().load(in);
            return new YamlConfiguration(root instanceof Map ? (Map<?, ?>) root : null);
        } catch (Exception e) {
            Logger.getLogger("").severe("Cannot load " + file + ": " + e);
            return new YamlConfiguration(null);
        }
    }
}
