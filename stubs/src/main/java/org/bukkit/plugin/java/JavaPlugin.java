/* Stand-in for the Bukkit server API, not the real one: the base of a plugin's main class. */
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    /** Set by the server from plugin.yml when it loads the plugin. */
    String name;
    private FileConfiguration config;

    public void onEnable() {
    }

    @Override
    public String getName() {
        return name;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads plugins/NAME/config.yml under the working folder; no file is an empty config. */
    public void reloadConfig() {
        Path file = Paths.get("plugins", name, "config.yml");
        Map<?, ?> root = null;
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                root = new Yaml().load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        config = new FileConfiguration(root == null ? Map.of() : root);
    }
}
