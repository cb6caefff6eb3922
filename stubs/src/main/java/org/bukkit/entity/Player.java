// Stand-in for the Paper server API.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

/**
 * A player that holds only the permissions granted to it, and prints all that reaches it; an action
 * bar's colours print as '&' codes, its text as it is.
 */
public class Player extends Entity implements CommandSender, ProjectileSource, AnimalTamer {
  private final UUID uniqueId = UUID.randomUUID();
  private final Set<String> permissions = new HashSet<>();
  private final String name;
  private final PrintStream out;

  public Player(String name, PrintStream out) {
    this.name = name;
    this.out = out;
  }

  public String getName() {
    return name;
  }

  public UUID getUniqueId() {
    return uniqueId;
  }

  public Location getLocation() {
    return new Location();
  }

  public void grant(String permission) {
    permissions.add(permission);
  }

  @Override
  public boolean hasPermission(String permission) {
    return permissions.contains(permission);
  }

  @Override
  public void sendMessage(String message) {
    out.println(name + " <chat> " + message);
  }

  public void sendActionBar(Component message) {
    out.println(name + " <action bar> " + LegacyComponentSerializer.legacyAmpersand().serialize(message));
  }

  public void playSound(Location location, Sound sound, float volume, float pitch) {
    out.println(name + " <sound> " + sound + " " + volume + " " + pitch);
  }
}
