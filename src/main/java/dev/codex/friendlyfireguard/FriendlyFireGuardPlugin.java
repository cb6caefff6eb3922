/*
 * Serves as the plugin entry point: it sets up the config and locale files, builds the team,
 * locale, sound and damage components, and handles the friendlyfire command. Per-team switches
 * live in config under team_settings.<lower-cased team name>.friendly_fire. The damage listener
 * reads them through isFriendlyFireEnabledForTeam, the team subcommand writes them, and a
 * repeating task adds entries for newly seen teams. reloadPluginState rebuilds state in a fixed
 * order and runs both on enable and on the reload subcommand. When the compatibility switch is on,
 * it forces another plugin's team friendly-fire setting to true, and it disables itself if that
 * plugin is absent.
 */
package dev.codex.friendlyfireguard;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class FriendlyFireGuardPlugin extends JavaPlugin {
  /**
   * Names the companion plugin whose config ensureLifeHeartsCompatibility adjusts through
   * reflection.
   */
  private static final String LIFEHEARTS_PLUGIN_NAME = "LifeHeartsPro";

  private TeamResolver teamResolver;
  private DamageListener damageListener;
  private LocaleManager localeManager;
  private SoundManager soundManager;

  @Override
  public void onEnable() {
    // Files are first copied only where absent and then merged with any keys the bundled copies
    // have but the disk copies lack, so existing user values are kept.
    saveDefaultConfig();
    createResourceFile("sounds.yml");
    createResourceFile("locale/en_us.yml");
    createResourceFile("locale/de_eu.yml");
    createResourceFile("locale/es_es.yml");
    createResourceFile("locale/fr_fr.yml");
    updateResourceFile("config.yml");
    updateResourceFile("sounds.yml");
    updateResourceFile("locale/en_us.yml");
    updateResourceFile("locale/de_eu.yml");
    updateResourceFile("locale/es_es.yml");
    updateResourceFile("locale/fr_fr.yml");
    // State must be built before the listener is registered below, since damageListener is created
    // inside reloadPluginState.
    reloadPluginState();

    PluginCommand command = getCommand("friendlyfire");
    if (command != null) {
      command.setExecutor(this);
      command.setTabCompleter(this);
    }

    getServer().getPluginManager().registerEvents(damageListener, this);
    // Runs the team sync after 200 ticks and then every 1200 ticks, which at the standard 20 ticks
    // per second means after 10 seconds and then every minute.
    Bukkit.getScheduler().runTaskTimer(this, this::syncKnownTeamSettings, 200L, 1200L);
    getLogger().info(locale("log.plugin_enabled"));
    new UpdateChecker(this).checkAsync();
  }

  /**
   * reloadConfig must come first so that every component below reads the fresh file. The listener
   * is reloaded in place instead of replaced because registerEvents holds that exact instance,
   * while TeamResolver is rebuilt each time. The locale manager is reloaded before the
   * compatibility check because that check logs locale messages.
   */
  public void reloadPluginState() {
    reloadConfig();
    if (soundManager == null) {
      soundManager = new SoundManager(this);
    } else {
      soundManager.reload();
    }
    if (localeManager == null) {
      localeManager = new LocaleManager(this);
    }
    localeManager.reload();
    teamResolver = new TeamResolver(this);
    if (damageListener == null) {
      damageListener = new DamageListener(this);
    } else {
      damageListener.reload();
    }
    ensureLifeHeartsCompatibility();
    syncKnownTeamSettings();
  }

  public String locale(String path) {
    return localeManager.format(path);
  }

  public String locale(String path, Map<String, String> replacements) {
    return localeManager.format(path, replacements);
  }

  public TeamResolver getTeamResolver() {
    return teamResolver;
  }

  public SoundManager getSoundManager() {
    return soundManager;
  }

  /**
   * Example: team "Red" looks up team_settings.red.friendly_fire. A missing entry yields
   * teams.default_friendly_fire and, if auto-creation is on, writes that value and saves the file
   * at once, so the first check for a new team writes to disk. A null or blank name returns true,
   * which lets the hit through.
   */
  public boolean isFriendlyFireEnabledForTeam(String teamName) {
    if (teamName == null || teamName.isBlank()) {
      return true;
    }

    String path = "team_settings." + normalizeTeamKey(teamName) + ".friendly_fire";
    if (getConfig().contains(path)) {
      return getConfig().getBoolean(path);
    }

    boolean defaultState = getConfig().getBoolean("teams.default_friendly_fire", false);
    if (getConfig().getBoolean("teams.auto_create_team_entries", true)) {
      getConfig().set(path, defaultState);
      saveConfig();
    }
    return defaultState;
  }

  public void setFriendlyFireForTeam(String teamName, boolean enabled) {
    getConfig().set("team_settings." + normalizeTeamKey(teamName) + ".friendly_fire", enabled);
    saveConfig();
  }

  /**
   * Matches case-insensitively against TeamResolver's current team set; a null name never matches.
   */
  public boolean teamExists(String teamName) {
    return teamResolver.getKnownTeams().stream().anyMatch(existing -> existing.equalsIgnoreCase(teamName));
  }

  /**
   * Returns the known team's own spelling for a case-insensitive match, so "RED" becomes "Red"
   * when that team exists; otherwise the input comes back unchanged and teamExists decides
   * afterwards.
   */
  public String findTeamName(String input) {
    if (input == null || input.isBlank()) {
      return null;
    }

    return teamResolver.getKnownTeams().stream()
        .filter(existing -> existing.equalsIgnoreCase(input))
        .findFirst()
        .orElse(input);
  }

  /**
   * Every path returns true, so Bukkit never prints the command's usage text, and any unrecognized
   * argument shape falls through to the help message. Each reply pairs a message with a sound key.
   */
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (args.length == 0) {
      sendHelp(sender, label);
      soundManager.play(sender, "help");
      return true;
    }

    if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
      if (!sender.hasPermission("friendlyfire.reload")) {
        sender.sendMessage(locale("messages.no_permission"));
        soundManager.play(sender, "no_permission");
        return true;
      }

      reloadPluginState();
      sender.sendMessage(locale("messages.reload_success"));
      soundManager.play(sender, "reload_success");
      return true;
    }

    if (args.length == 2 && args[0].equalsIgnoreCase("info")) {
      if (!sender.hasPermission("friendlyfire.info")) {
        sender.sendMessage(locale("messages.no_permission"));
        soundManager.play(sender, "no_permission");
        return true;
      }

      if (!getConfig().getBoolean("commands.info_command_enabled", true)) {
        sender.sendMessage(locale("messages.feature_disabled"));
        soundManager.play(sender, "feature_disabled");
        return true;
      }

      // The name is canonicalized first so that the info header shows the team's real spelling.
      String realTeamName = findTeamName(args[1]);
      if (!teamExists(realTeamName)) {
        sender.sendMessage(locale("messages.team_not_found", Map.of("team", args[1])));
        soundManager.play(sender, "team_not_found");
        return true;
      }

      sendTeamInfo(sender, realTeamName);
      soundManager.play(sender, "team_info");
      return true;
    }

    // Only the exact form team <name> on|off changes state, and the state word is
    // case-insensitive.
    if (args.length == 3 && args[0].equalsIgnoreCase("team")) {
      if (!sender.hasPermission("friendlyfire.manage")) {
        sender.sendMessage(locale("messages.no_permission"));
        soundManager.play(sender, "no_permission");
        return true;
      }

      String requestedTeam = args[1];
      String state = args[2].toLowerCase(Locale.ROOT);
      if (!state.equals("on") && !state.equals("off")) {
        sender.sendMessage(locale("messages.usage_team", Map.of("command", label)));
        soundManager.play(sender, "usage");
        return true;
      }

      String realTeamName = findTeamName(requestedTeam);
      if (!teamExists(realTeamName)) {
        sender.sendMessage(locale("messages.team_not_found", Map.of("team", requestedTeam)));
        soundManager.play(sender, "team_not_found");
        return true;
      }

      boolean enabled = state.equals("on");
      // The value is written and saved at once, and the listener reads config on every event, so
      // the change applies to the next hit without a reload.
      setFriendlyFireForTeam(realTeamName, enabled);
      String key = enabled ? "messages.team_ff_enabled" : "messages.team_ff_disabled";
      sender.sendMessage(locale(key, Map.of("team", realTeamName, "state", state)));
      soundManager.play(sender, enabled ? "team_ff_enabled" : "team_ff_disabled");
      return true;
    }

    sendHelp(sender, label);
    soundManager.play(sender, "help");
    return true;
  }

  /**
   * Suggestions follow the argument position: subcommands first, then team names for team and
   * info, then on and off. info is offered only while the info command is enabled.
   */
  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    if (args.length == 1) {
      List<String> suggestions = new ArrayList<>(List.of("reload", "team"));
      if (getConfig().getBoolean("commands.info_command_enabled", true)) {
        suggestions.add("info");
      }
      return filterSuggestions(suggestions, args[0]);
    }

    if (args.length == 2 && (args[0].equalsIgnoreCase("team") || args[0].equalsIgnoreCase("info"))) {
      return filterSuggestions(new ArrayList<>(teamResolver.getKnownTeams()), args[1]);
    }

    if (args.length == 3 && args[0].equalsIgnoreCase("team")) {
      return filterSuggestions(List.of("on", "off"), args[2]);
    }

    return List.of();
  }

  /**
   * Returns early when lifeheartspro.force_global_friendly_fire_true is false. If the companion
   * plugin is missing, this plugin disables itself. Otherwise the companion's config is reached
   * through reflection, and a false teams.friendly-fire is set to true, saved and reloaded there.
   */
  private void ensureLifeHeartsCompatibility() {
    if (!getConfig().getBoolean("lifeheartspro.force_global_friendly_fire_true", true)) {
      return;
    }

    Plugin lifeHearts = Bukkit.getPluginManager().getPlugin(LIFEHEARTS_PLUGIN_NAME);
    if (lifeHearts == null) {
      getLogger().warning(locale("log.lifehearts_missing"));
      getServer().getPluginManager().disablePlugin(this);
      return;
    }

    try {
      FileConfiguration lifeHeartsConfig = (FileConfiguration) lifeHearts.getClass().getMethod("getConfig").invoke(lifeHearts);
      if (!lifeHeartsConfig.getBoolean("teams.friendly-fire", false)) {
        lifeHeartsConfig.set("teams.friendly-fire", true);
        lifeHearts.getClass().getMethod("saveConfig").invoke(lifeHearts);
        lifeHearts.getClass().getMethod("reloadConfig").invoke(lifeHearts);
        lifeHearts.getClass().getMethod("reloadPlugin").invoke(lifeHearts);
        getLogger().info(locale("log.lifehearts_sync_success"));
      }
    } catch (NoSuchMethodException ignored) {
      getLogger().warning(locale("log.lifehearts_reload_manual"));
    } catch (ReflectiveOperationException exception) {
      getLogger().warning(locale("log.lifehearts_sync_failed", Map.of("error", String.valueOf(exception.getMessage()))));
    }
  }

  private void sendHelp(CommandSender sender, String label) {
    sender.sendMessage(locale("messages.help_header"));
    sender.sendMessage(locale("messages.help_reload", Map.of("command", label)));
    sender.sendMessage(locale("messages.help_team", Map.of("command", label)));
    if (getConfig().getBoolean("commands.info_command_enabled", true)) {
      sender.sendMessage(locale("messages.help_info", Map.of("command", label)));
    }
  }

  private void sendTeamInfo(CommandSender sender, String teamName) {
    sender.sendMessage(locale("messages.team_info_header", Map.of("team", teamName)));
    sender.sendMessage(locale(isFriendlyFireEnabledForTeam(teamName) ? "messages.team_info_status_on" : "messages.team_info_status_off"));
    sender.sendMessage(locale("messages.team_info_size", Map.of("size", String.valueOf(teamResolver.getTeamSize(teamName)))));
  }

  /**
   * Copies the bundled file only when nothing exists at that path, so existing files are never
   * overwritten.
   */
  private void createResourceFile(String path) {
    File file = new File(getDataFolder(), path);
    if (!file.exists()) {
      saveResource(path, false);
    }
  }

  /**
   * Adds only missing keys to an existing file and saves it only if something was added. A missing
   * bundled resource makes the InputStreamReader constructor throw, which is caught as a
   * RuntimeException and logged.
   */
  private void updateResourceFile(String resourcePath) {
    File file = new File(getDataFolder(), resourcePath);
    if (!file.exists()) {
      createResourceFile(resourcePath);
      return;
    }

    try (InputStreamReader reader = new InputStreamReader(getResource(resourcePath), StandardCharsets.UTF_8)) {
      YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
      YamlConfiguration current = YamlConfiguration.loadConfiguration(file);
      if (copyMissingDefaults(current, defaults)) {
        current.save(file);
        getLogger().info("Updated " + resourcePath + " with missing default keys.");
      }
    } catch (IOException | RuntimeException exception) {
      getLogger().warning("Could not update " + resourcePath + ": " + exception.getMessage());
    }
  }

  /**
   * Walks the default tree depth-first, creating absent sections and filling absent leaf keys
   * without touching values already present. Example: defaults a.b=1 and a.c=2 against a file
   * holding a.b=5 add only a.c=2 and return true.
   */
  private boolean copyMissingDefaults(ConfigurationSection current, ConfigurationSection defaults) {
    boolean changed = false;
    for (String key : defaults.getKeys(false)) {
      Object value = defaults.get(key);
      if (value instanceof ConfigurationSection defaultSection) {
        ConfigurationSection currentSection = current.getConfigurationSection(key);
        if (currentSection == null) {
          currentSection = current.createSection(key);
          changed = true;
        }
        if (currentSection != null && copyMissingDefaults(currentSection, defaultSection)) {
          changed = true;
        }
        continue;
      }

      if (!current.contains(key)) {
        current.set(key, value);
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Gives every known team an entry holding the default state. Optionally it drops entries whose
   * key matches no normalized known team name nor its part before a dot (a dotted name's entry is
   * nested there), and it saves once, only if something changed.
   */
  private void syncKnownTeamSettings() {
    if (!getConfig().getBoolean("teams.auto_create_team_entries", true)) {
      return;
    }

    boolean changed = false;
    boolean defaultState = getConfig().getBoolean("teams.default_friendly_fire", false);
    Set<String> knownTeams = teamResolver.getKnownTeams();
    // The keys are normalized once here so the removal pass below can compare them against stored
    // keys.
    Set<String> knownKeys = knownTeams.stream().map(this::normalizeTeamKey).collect(Collectors.toSet());

    // This first pass adds missing entries, using the same path format as
    // isFriendlyFireEnabledForTeam.
    for (String team : knownTeams) {
      String path = "team_settings." + normalizeTeamKey(team) + ".friendly_fire";
      if (!getConfig().contains(path)) {
        getConfig().set(path, defaultState);
        changed = true;
      }
    }

    if (getConfig().getBoolean("teams.remove_deleted_team_entries", false)) {
      ConfigurationSection section = getConfig().getConfigurationSection("team_settings");
      if (section != null) {
        for (String key : section.getKeys(false)) {
          // Example: known team "Blue.Alpha" normalizes to "blue.alpha", whose entry sits under
          // the key "blue", so "blue" is kept; a key "green" with no matching team is removed.
          if (knownKeys.stream().noneMatch(known -> known.equals(key) || known.startsWith(key + "."))) {
            getConfig().set("team_settings." + key, null);
            changed = true;
          }
        }
      }
    }

    // One save covers both passes.
    if (changed) {
      saveConfig();
    }
  }

  /**
   * Lower-cases with the root locale so keys do not change with the server's language, then trims
   * outer spaces; inner spaces and dots are kept.
   */
  private String normalizeTeamKey(String teamName) {
    return teamName.toLowerCase(Locale.ROOT).trim();
  }

  /**
   * Filters by case-insensitive prefix and sorts case-insensitively; an empty argument keeps every
   * entry.
   */
  private List<String> filterSuggestions(List<String> input, String current) {
    String needle = current.toLowerCase(Locale.ROOT);
    return input.stream()
        .filter(entry -> entry.toLowerCase(Locale.ROOT).startsWith(needle))
        .sorted(String.CASE_INSENSITIVE_ORDER)
        .collect(Collectors.toList());
  }
}
