// Stand-in for the Paper server API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
  private final Map<String, PluginCommand> commands = new HashMap<>();
  private Server server;
  private PluginDescriptionFile description;
  private ClassLoader loader;
  private File dataFolder;
  private Logger logger;
  private YamlConfiguration config;
  private boolean enabled;

  /** Called by the stand-in server before the plug-in is enabled; the loader holds its bundled files. */
  public final void init(Server server, PluginDescriptionFile description, ClassLoader loader) {
    this.server = server;
    this.description = description;
    this.loader = loader;
    this.dataFolder = new File(server.getFolder(), "plugins/" + description.getName());
    this.logger = server.logger(description.getName());
    description.getCommands().forEach(name -> commands.put(name, new PluginCommand(this)));
  }

  public void onEnable() {
  }

  @Override
  public final String getName() {
    return description.getName();
  }

  @Override
  public final boolean isEnabled() {
    return enabled;
  }

  @Override
  public final void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      // Disabling calls no onDisable here, unlike Bukkit's JavaPlugin.
      if (enabled) {
        onEnable();
      }
    }
  }

  public Server getServer() {
    return server;
  }

  public PluginDescriptionFile getDescription() {
    return description;
  }

  public File getDataFolder() {
    return dataFolder;
  }

  public Logger getLogger() {
    return logger;
  }

  public PluginCommand getCommand(String name) {
    return commands.get(name);
  }

  public FileConfiguration getConfig() {
    if (config == null) {
      reloadConfig();
    }
    return config;
  }

  public void reloadConfig() {
    // Bukkit also sets the bundled config.yml as defaults; this stub loads only the file in the
    // data folder.
    config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
  }

  public void saveConfig() {
    try {
      ((YamlConfiguration) getConfig()).save(new File(dataFolder, "config.yml"));
    } catch (IOException exception) {
      logger.severe("Could not save config.yml: " + exception.getMessage());
    }
  }

  public void saveDefaultConfig() {
    if (!new File(dataFolder, "config.yml").exists()) {
      saveResource("config.yml", false);
    }
  }

  public InputStream getResource(String path) {
    return loader.getResourceAsStream(path);
  }

  /** Copies a bundled file into the data folder; one that is not bundled throws. */
  public void saveResource(String path, boolean replace) {
    File file = new File(dataFolder, path);
    try (InputStream in = getResource(path)) {
      if (in == null) {
        throw new IllegalArgumentException("The bundled resource " + path + " is missing");
      }
      // Bukkit logs a warning when the file exists and replace is false; this stub skips it
      // silently.
      if (replace || !file.exists()) {
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException exception) {
      logger.severe("Could not save " + path + ": " + exception.getMessage());
    }
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return false;
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    return null;
  }
}
