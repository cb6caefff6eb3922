// Stand-in for the LifeHeartsPro plug-in's teams, written for this project's tests and runs. Teams
// are the "members" section of plugins/LifeHeartsPro/config.yml (team: [player names]), read on
// every call so that an edit counts at once.
package lifeheartspro;

import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class TeamManager {
  private final JavaPlugin plugin;

  TeamManager(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  public Set<String> getTeams() {
    return members().getKeys(false);
  }

  public String getTeam(Player player) {
    ConfigurationSection members = members();
    for (String team : members.getKeys(false)) {
      if (members.get(team) instanceof List<?> names && names.contains(player.getName())) {
        return team;
      }
    }
    return null;
  }

  public int getTeamSize(String team) {
    return members().get(team) instanceof List<?> names ? names.size() : 0;
  }

  private ConfigurationSection members() {
    plugin.reloadConfig();
    ConfigurationSection members = plugin.getConfig().getConfigurationSection("members");
    return members == null ? new ConfigurationSection() : members;
  }
}
