// Stand-in for the Paper server API.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command that plugin.yml declares; a disabled plug-in runs and completes none. */
public final class PluginCommand extends Command {
  private final Plugin plugin;
  private CommandExecutor executor;
  private TabCompleter tabCompleter;

  public PluginCommand(Plugin plugin) {
    this.plugin = plugin;
  }

  public void setExecutor(CommandExecutor executor) {
    this.executor = executor;
  }

  public void setTabCompleter(TabCompleter tabCompleter) {
    this.tabCompleter = tabCompleter;
  }

  public boolean execute(CommandSender sender, String label, String[] args) {
    return plugin.isEnabled() && executor.onCommand(sender, this, label, args);
  }

  public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
    return plugin.isEnabled() ? tabCompleter.onTabComplete(sender, this, alias, args) : List.of();
  }
}
