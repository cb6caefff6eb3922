/*
 * Turns '&'-coded text into section-sign color codes, and then into Adventure components, so
 * config strings can carry colors.
 */
package dev.codex.friendlyfireguard;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;

public final class Chat {
  private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

  private Chat() {}

  public static String format(String message) {
    return ChatColor.translateAlternateColorCodes('&', message);
  }

  public static Component component(String message) {
    return LEGACY.deserialize(format(message));
  }
}
