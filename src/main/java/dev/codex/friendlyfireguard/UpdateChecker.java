package dev.codex.friendlyfireguard;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.Bukkit;

/**
 * Reads the newest version as plain text from update_checker.url, off the server thread, and logs
 * when it differs from this plugin's version. A blank URL means no check.
 */
public final class UpdateChecker {
  private final FriendlyFireGuardPlugin plugin;

  public UpdateChecker(FriendlyFireGuardPlugin plugin) {
    this.plugin = plugin;
  }

  public void checkAsync() {
    String url = plugin.getConfig().getString("update_checker.url", "");
    if (url.isBlank()) {
      return;
    }

    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      try (InputStream in = URI.create(url).toURL().openStream()) {
        String latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        String current = plugin.getDescription().getVersion();
        if (!latest.equals(current)) {
          plugin.getLogger().info(plugin.locale("log.update_available", Map.of("current", current, "latest", latest)));
        }
      } catch (Exception exception) {
        plugin.getLogger().warning(plugin.locale("log.update_check_failed", Map.of("error", String.valueOf(exception.getMessage()))));
      }
    });
  }
}
