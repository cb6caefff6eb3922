// Stand-in for the Paper server API.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
  private static Server server;

  private Bukkit() {}

  /**
   * Paper refuses a second server; this stub replaces it, so each new Server takes over.
   */
  public static void setServer(Server running) {
    server = running;
  }

  public static BukkitScheduler getScheduler() {
    return server.getScheduler();
  }

  public static PluginManager getPluginManager() {
    return server.getPluginManager();
  }
}
