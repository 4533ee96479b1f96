// Stand-in for Bukkit's YamlConfiguration: a YAML file read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** A missing or unreadable file gives an empty configuration, as on a server. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                Object loaded = new Yaml().load(reader);
                if (loaded instanceof Map) {
                    config.map.putAll((Map<String, Object>) loaded);
                }
            } catch (IOException | YAMLException e) {
                // Errors go to standard error here, not to Bukkit's logger.
                System.err.println("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public void addDefault(String path, Object value) {
        // Defaults are only used by save here; unlike Bukkit, get and the typed getters never fall
        // back to them.
        defaults.put(path, value);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** With copyDefaults, defaults fill the keys that are not set before the file is written. */
    public void save(File file) throws IOException {
        if (options.copyDefaults) {
            defaults.forEach((path, value) -> {
                if (!isSet(path)) {
                    set(path, value);
                }
            });
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n";
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), header + new Yaml(dumper).dump(map));
    }
}
