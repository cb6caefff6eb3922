// Stand-in for the Paper server API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to YAML with SnakeYAML. A missing file reads as empty. */
public class YamlConfiguration extends FileConfiguration {
  public static YamlConfiguration loadConfiguration(File file) {
    try (Reader reader = Files.newBufferedReader(file.toPath())) {
      return loadConfiguration(reader);
    } catch (IOException exception) {
      return new YamlConfiguration();
    }
  }

  public static YamlConfiguration loadConfiguration(Reader reader) {
    YamlConfiguration config = new YamlConfiguration();
    // Malformed YAML throws here, where Bukkit logs the error and returns an empty configuration.
    if (new Yaml().load(reader) instanceof Map<?, ?> map) {
      map.forEach((key, value) -> config.set(String.valueOf(key), value));
    }
    return config;
  }

  public void setDefaults(YamlConfiguration defaults) {
    this.defaults = defaults;
  }

  public void save(File file) throws IOException {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), new Yaml(options).dump(toMap()));
  }
}
