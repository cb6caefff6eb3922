// Stand-in for the LifeHeartsPro plug-in, written for this project's tests and runs: see TeamManager.
package lifeheartspro;

import org.bukkit.plugin.java.JavaPlugin;

public final class LifeHeartsPro extends JavaPlugin {
  private final TeamManager teamManager = new TeamManager(this);

  public TeamManager getTeamManager() {
    return teamManager;
  }

  public void reloadPlugin() {
    reloadConfig();
  }
}
