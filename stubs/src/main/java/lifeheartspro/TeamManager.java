// Stand-in for the LifeHeartsPro plug-in's teams, written for this project's tests and runs. Teams
// are plugins/LifeHeartsPro/teams.yml (team: [player names]), read on every call so that an edit
// counts at once.
package lifeheartspro;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class TeamManager {
  private final JavaPlugin plugin;

  TeamManager(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  public Set<String> getTeams() {
    return members().keySet();
  }

  public String getTeam(Player player) {
    for (Map.Entry<String, Object> team : members().entrySet()) {
      if (team.getValue() instanceof List<?> names && names.contains(player.getName())) {
        return team.getKey();
      }
    }
    return null;
  }

  public int getTeamSize(String team) {
    return members().get(team) instanceof List<?> names ? names.size() : 0;
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> members() {
    try (Reader reader = new FileReader(new File(plugin.getDataFolder(), "teams.yml"))) {
      return new Yaml().load(reader) instanceof Map<?, ?> teams ? (Map<String, Object>) teams : Map.of();
    } catch (IOException e) {
      return Map.of();
    }
  }
}
