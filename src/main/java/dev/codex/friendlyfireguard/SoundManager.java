package dev.codex.friendlyfireguard;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Plays the sounds configured in sounds.yml, each key holding a name, volume and pitch. Loading
 * must not use the locale, because on the first enable this is built before the LocaleManager.
 */
public final class SoundManager {
  private final FriendlyFireGuardPlugin plugin;
  private YamlConfiguration sounds;

  public SoundManager(FriendlyFireGuardPlugin plugin) {
    this.plugin = plugin;
    reload();
  }

  public void reload() {
    sounds = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "sounds.yml"));
  }

  /**
   * Only players hear sounds. A blank name plays nothing, and so does an unknown one after a
   * warning.
   */
  public void play(CommandSender sender, String key) {
    String name = sounds.getString(key + ".name", "");
    if (!(sender instanceof Player player) || name.isBlank()) {
      return;
    }

    Sound sound;
    try {
      sound = Sound.valueOf(name.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException exception) {
      plugin.getLogger().warning(plugin.locale("log.invalid_sound", Map.of("sound", name)));
      return;
    }
    player.playSound(player.getLocation(), sound, (float) sounds.getDouble(key + ".volume", 1.0D), (float) sounds.getDouble(key + ".pitch", 1.0D));
  }
}
