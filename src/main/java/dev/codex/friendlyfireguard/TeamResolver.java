/*
 * Each query looks the other plugin up by name on every call, fetches its team manager
 * reflectively through getTeamManager, then calls one manager method; nothing is cached, so the
 * plugin being loaded or unloaded is seen on the next call. A missing plugin or a reflective
 * failure gives a neutral value (empty string, empty set or zero), and failures are logged as
 * localized warnings. resolve compares the two players' team names.
 */
package dev.codex.friendlyfireguard;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reads team membership from the LifeHeartsPro plugin through reflection,
 * so no compile-time dependency on that plugin is needed.
 */
public final class TeamResolver {
    private static final String PLUGIN_NAME = "LifeHeartsPro";

    private final FriendlyFireGuardPlugin plugin;

    public TeamResolver(FriendlyFireGuardPlugin plugin) {
        this.plugin = plugin;
    }

    public TeamMatchResult resolve(Player attacker, Player victim) {
        String attackerTeam = getTeamName(attacker);
        String victimTeam = getTeamName(victim);
        // A blank attacker team never matches, so two players without a team (both "") are not
        // teammates; matching ignores case, so "Red" and "red" count as the same team.
        boolean sameTeam = !attackerTeam.isBlank() && attackerTeam.equalsIgnoreCase(victimTeam);
        return new TeamMatchResult(sameTeam, attackerTeam, victimTeam);
    }

    public Set<String> getKnownTeams() {
        Plugin lifeHearts = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        if (lifeHearts == null) {
            return Collections.emptySet();
        }

        try {
            Object manager = lifeHearts.getClass().getMethod("getTeamManager").invoke(lifeHearts);
            Object teams = manager.getClass().getMethod("getTeams").invoke(manager);
            // A result that is not Iterable, such as a Map or an array, is treated as no teams.
            if (!(teams instanceof Iterable<?> iterable)) {
                return Collections.emptySet();
            }

            // Keeps the manager's iteration order and drops duplicate names, and null entries are
            // skipped.
            Set<String> result = new LinkedHashSet<>();
            for (Object team : iterable) {
                if (team == null) {
                    continue;
                }
                // Names come from each element's toString and, unlike getTeamName, are not
                // trimmed.
                result.add(String.valueOf(team));
            }
            return result;
        } catch (ReflectiveOperationException exception) {
            // String.valueOf turns a null message into "null", because Map.of rejects null values.
            plugin.getLogger().warning(plugin.locale(
                "log.lifehearts_team_read_failed",
                Map.of("error", String.valueOf(exception.getMessage()))
            ));
            return Collections.emptySet();
        }
    }

    public int getTeamSize(String teamName) {
        Plugin lifeHearts = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        // Returns 0 for a blank name without making a reflective call.
        if (lifeHearts == null || teamName == null || teamName.isBlank()) {
            return 0;
        }

        try {
            Object manager = lifeHearts.getClass().getMethod("getTeamManager").invoke(lifeHearts);
            Object size = manager.getClass().getMethod("getTeamSize", String.class).invoke(manager, teamName);
            // invoke boxes an int return into Integer; any other return type, such as Long, gives
            // 0.
            return size instanceof Integer value ? value : 0;
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning(plugin.locale(
                "log.lifehearts_team_size_failed",
                Map.of("error", String.valueOf(exception.getMessage()))
            ));
            return 0;
        }
    }

    private String getTeamName(Player player) {
        Plugin lifeHearts = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        if (lifeHearts == null) {
            return "";
        }

        try {
            Object manager = lifeHearts.getClass().getMethod("getTeamManager").invoke(lifeHearts);
            Object team = manager.getClass().getMethod("getTeam", Player.class).invoke(manager, player);
            // Trimming lets " Red" and "Red" match in resolve.
            return team == null ? "" : String.valueOf(team).trim();
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning(plugin.locale(
                "log.lifehearts_team_resolve_failed",
                Map.of("error", String.valueOf(exception.getMessage()))
            ));
            return "";
        }
    }

    public record TeamMatchResult(boolean sameTeam, String attackerTeam, String victimTeam) {
    }
}
