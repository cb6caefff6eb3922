/*
 * Loads the chosen message file from the plugin's locale folder and turns message keys into
 * colored text with placeholders filled in. reload() copies the bundled locale files out when they
 * are missing, picks the file named by locale.default with en_us as fallback, and layers the
 * bundled copy underneath as defaults. The format methods need reload() to have run first, since
 * localeConfig is null until then.
 */
package dev.codex.friendlyfireguard;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class LocaleManager {
  private final JavaPlugin plugin;
  private YamlConfiguration localeConfig;
  private String currentLocale;

  public LocaleManager(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  public void reload() {
    saveLocaleIfMissing("en_us.yml");
    saveLocaleIfMissing("de_eu.yml");
    saveLocaleIfMissing("es_es.yml");
    saveLocaleIfMissing("fr_fr.yml");

    // Example: "EN-US " becomes "en_us"; a name with no file on disk falls back to en_us.
    currentLocale = normalizeLocale(plugin.getConfig().getString("locale.default", "en_us"));
    File localeFile = new File(plugin.getDataFolder(), "locale/" + currentLocale + ".yml");
    if (!localeFile.exists()) {
      currentLocale = "en_us";
      localeFile = new File(plugin.getDataFolder(), "locale/" + currentLocale + ".yml");
    }

    this.localeConfig = YamlConfiguration.loadConfiguration(localeFile);
    try (InputStreamReader reader = new InputStreamReader(plugin.getResource("locale/" + currentLocale + ".yml"), StandardCharsets.UTF_8)) {
      YamlConfiguration defaults = YamlConfiguration.loadConfiguration(reader);
      localeConfig.setDefaults(defaults);
    } catch (Exception ignored) {
      // Bundled defaults are optional; the file on disk is used as is.
    }
    migrateLegacyPrefix(localeFile);
  }

  /**
   * A missing key returns its own path, so a gap shows up as raw text rather than null.
   */
  public String get(String path) {
    return localeConfig.getString(path, path);
  }

  /**
   * {prefix} is replaced first, so placeholders inside the prefix get filled too. Colors are
   * translated last, so '&' codes inside replacement values such as a team name also become
   * colors. Example: "{prefix}&7{team}" with prefix "&bFF " and team "Red" gives "&bFF &7Red"
   * before translation.
   */
  public String format(String path, Map<String, String> replacements) {
    String prefix = get("prefix");
    String value = get(path).replace("{prefix}", prefix);
    for (Map.Entry<String, String> entry : replacements.entrySet()) {
      value = value.replace("{" + entry.getKey() + "}", entry.getValue());
    }
    return Chat.format(value);
  }

  public String format(String path) {
    return format(path, Map.of());
  }

  private void saveLocaleIfMissing(String fileName) {
    File localeFile = new File(plugin.getDataFolder(), "locale/" + fileName);
    if (!localeFile.exists()) {
      plugin.saveResource("locale/" + fileName, false);
    }
  }

  /**
   * Rewrites a '#' or '?' separator in the prefix into the » form and saves the result back to the
   * same file; other keys are untouched.
   */
  private void migrateLegacyPrefix(File localeFile) {
    String prefix = localeConfig.getString("prefix");
    if (prefix == null || (!prefix.contains("&8# &7") && !prefix.contains("&8? &7"))) {
      return;
    }

    localeConfig.set("prefix", prefix.replace("&8# &7", "&8\u00BB &7").replace("&8? &7", "&8\u00BB &7"));
    try {
      localeConfig.save(localeFile);
    } catch (Exception exception) {
      plugin.getLogger().warning("Could not migrate FriendlyFire locale prefix: " + exception.getMessage());
    }
  }

  private static String normalizeLocale(String locale) {
    if (locale == null || locale.isBlank()) {
      return "en_us";
    }
    return locale.trim().toLowerCase().replace('-', '_');
  }
}
