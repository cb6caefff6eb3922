// Stand-in for the Paper server API.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** What plugin.yml says: name, version, main class and commands. */
public final class PluginDescriptionFile {
  private final YamlConfiguration yaml;

  /**
   * Missing name, version or main goes unchecked here, while Bukkit's constructor throws
   * InvalidDescriptionException.
   */
  public PluginDescriptionFile(Reader reader) {
    this.yaml = YamlConfiguration.loadConfiguration(reader);
  }

  public String getName() {
    return yaml.getString("name");
  }

  public String getVersion() {
    return yaml.getString("version");
  }

  public String getMain() {
    return yaml.getString("main");
  }

  public Set<String> getCommands() {
    ConfigurationSection commands = yaml.getConfigurationSection("commands");
    return commands == null ? Set.of() : commands.getKeys(false);
  }
}
