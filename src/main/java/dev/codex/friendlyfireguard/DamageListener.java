/*
 * Blocks damage that one player deals to a teammate, whether directly or through an arrow,
 * trident, potion, potion cloud or tamed wolf, and tells both players about it. reload() copies
 * config values into fields; the constructor calls it once, and later reloads refresh the same
 * instance. Each damage event is traced back to a player and then checked against the bypass
 * permission, the team lookup and the team's friendly-fire setting, and only then cancelled. Chat,
 * action-bar and sound feedback follow the cancel and are throttled per attacker, victim and team
 * through feedbackCooldowns.
 */
package dev.codex.friendlyfireguard;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LingeringPotion;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class DamageListener implements Listener {
  private final FriendlyFireGuardPlugin plugin;
  /**
   * Holds the last feedback time in epoch milliseconds, keyed by attacker UUID, victim UUID and
   * lower-cased team name; entries are only added or overwritten.
   */
  private final Map<String, Long> feedbackCooldowns = new HashMap<>();

  private boolean protectProjectiles;
  private boolean protectTridents;
  private boolean protectPotions;
  private boolean protectWolves;
  private boolean bypassPermissionEnabled;
  private boolean attackerChatEnabled;
  private boolean victimChatEnabled;
  private boolean actionbarEnabled;
  private boolean soundEnabled;
  private long cooldownMs;
  private float soundVolume;
  private float soundPitch;
  private String attackerActionbar;
  private String victimActionbar;
  private Sound attackerSound;
  private Sound victimSound;

  public DamageListener(FriendlyFireGuardPlugin plugin) {
    this.plugin = plugin;
    reload();
  }

  /**
   * Values read here stay cached until the next call, so config edits take effect only after
   * reload() runs; missing keys fall back to the inline defaults.
   */
  public void reload() {
    FileConfiguration config = plugin.getConfig();
    this.protectProjectiles = config.getBoolean("rules.protect_projectiles", true);
    this.protectTridents = config.getBoolean("rules.protect_tridents", true);
    this.protectPotions = config.getBoolean("rules.protect_potions", true);
    this.protectWolves = config.getBoolean("rules.protect_wolves", false);
    this.bypassPermissionEnabled = config.getBoolean("rules.bypass_permission_enabled", true);
    this.cooldownMs = config.getLong("feedback.cooldown_ms", 1000L);

    this.attackerChatEnabled = config.getBoolean("feedback.attacker_chat.enabled", true);
    this.victimChatEnabled = config.getBoolean("feedback.victim_chat.enabled", false);
    this.actionbarEnabled = config.getBoolean("feedback.actionbar.enabled", true);
    this.soundEnabled = config.getBoolean("feedback.sound.enabled", true);

    this.attackerActionbar = config.getString("feedback.actionbar.attacker", "&b&lFriendlyFire &8\u00BB &7Teammate damage was blocked.");
    this.victimActionbar = config.getString("feedback.actionbar.victim", "&b&lFriendlyFire &8\u00BB &7Your teammate could not damage you.");
    // Rewrites a '#' or '?' separator between the dark-gray and gray codes into the » separator,
    // in both action-bar texts.
    this.attackerActionbar = attackerActionbar
        .replace("&8# &7", "&8\u00BB &7")
        .replace("&8? &7", "&8\u00BB &7");
    this.victimActionbar = victimActionbar
        .replace("&8# &7", "&8\u00BB &7")
        .replace("&8? &7", "&8\u00BB &7");
    // The config holds doubles, which are narrowed to float because playSound takes floats.
    this.soundVolume = (float) config.getDouble("feedback.sound.volume", 0.8D);
    this.soundPitch = (float) config.getDouble("feedback.sound.pitch", 1.2D);
    this.attackerSound = parseSound(config.getString("feedback.sound.attacker", "ENTITY_VILLAGER_NO"));
    this.victimSound = parseSound(config.getString("feedback.sound.victim", "BLOCK_NOTE_BLOCK_PLING"));
  }

  /**
   * HIGHEST runs after lower-priority handlers, and ignoreCancelled=false keeps this handler
   * running even when an earlier one has already cancelled the event.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onEntityDamage(EntityDamageByEntityEvent event) {
    if (!(event.getEntity() instanceof Player victim)) {
      return;
    }

    Player attacker = resolveAttacker(event.getDamager());
    // Self-damage, such as a player hit by their own arrow, is left alone.
    if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
      return;
    }

    if (bypassPermissionEnabled && attacker.hasPermission("friendlyfireguard.bypass")) {
      return;
    }

    // Any result other than a shared team lets the damage through unchanged.
    TeamResolver.TeamMatchResult result = plugin.getTeamResolver().resolve(attacker, victim);
    if (!result.sameTeam()) {
      return;
    }

    // A null or blank team name counts as friendly fire enabled, so such damage passes.
    if (plugin.isFriendlyFireEnabledForTeam(result.attackerTeam())) {
      return;
    }

    // The cancel comes before the cooldown check, so a throttled hit is still blocked and only its
    // messages are skipped.
    event.setCancelled(true);

    // canSendFeedback stores the new time whenever it returns true, so it must run once per
    // blocked hit.
    if (!canSendFeedback(attacker, victim, result.attackerTeam())) {
      return;
    }

    if (attackerChatEnabled) {
      attacker.sendMessage(plugin.locale("messages.friendlyfire_blocked"));
    }

    if (victimChatEnabled) {
      victim.sendMessage(plugin.locale("messages.friendlyfire_blocked_victim"));
    }

    // Action bars go to both players under one switch, while chat has a separate switch for each
    // player.
    if (actionbarEnabled) {
      attacker.sendActionBar(Chat.component(attackerActionbar));
      victim.sendActionBar(Chat.component(victimActionbar));
    }

    if (soundEnabled) {
      plugin.getSoundManager().play(attacker, "friendlyfire_blocked_attacker");
      plugin.getSoundManager().play(victim, "friendlyfire_blocked_victim");
    }
  }

  /**
   * Example with cooldownMs 1000: feedback at 5000 stores 5000. A hit at 5600 gives 600 < 1000 and
   * returns false without updating. A hit at 6000 gives 1000, passes and stores 6000. A zero or
   * negative cooldown turns throttling off.
   */
  private boolean canSendFeedback(Player attacker, Player victim, String teamName) {
    if (cooldownMs <= 0L) {
      return true;
    }

    // teamName is non-null here, because a null team makes the friendly-fire check return true and
    // the handler exit first.
    String cooldownKey = attacker.getUniqueId() + ":" + victim.getUniqueId() + ":" + teamName.toLowerCase(Locale.ROOT);
    long now = System.currentTimeMillis();
    Long previous = feedbackCooldowns.get(cooldownKey);
    if (previous != null && now - previous < cooldownMs) {
      return false;
    }

    feedbackCooldowns.put(cooldownKey, now);
    return true;
  }

  private void playConfiguredSound(Player player, Sound sound) {
    if (sound == null) {
      return;
    }
    player.playSound(player.getLocation(), sound, soundVolume, soundPitch);
  }

  /**
   * Names are matched upper-cased against the Sound constants, so "entity_villager_no" works. A
   * blank name gives null silently; an unknown name gives null and logs the locale warning.
   */
  private Sound parseSound(String value) {
    if (value == null || value.isBlank()) {
      return null;
    }

    try {
      return Sound.valueOf(value.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException exception) {
      plugin.getLogger().warning(plugin.locale("log.invalid_sound", Map.of("sound", value)));
      return null;
    }
  }

  /**
   * Returns the player behind the damager, or null when the damager type is not covered or its
   * protection switch is off; a null result lets the damage through.
   */
  private Player resolveAttacker(Entity damager) {
    if (damager instanceof Player player) {
      return player;
    }

    // Trident is a subtype of AbstractArrow, so it reaches this branch and is excluded only when
    // tridents are unprotected; with projectiles off, tridents pass even if protect_tridents is
    // on.
    if (protectProjectiles && damager instanceof AbstractArrow arrow) {
      if (!protectTridents && damager instanceof Trident) {
        return null;
      }
      ProjectileSource shooter = arrow.getShooter();
      return shooter instanceof Player player ? player : null;
    }

    if (protectPotions && (damager instanceof ThrownPotion || damager instanceof LingeringPotion || damager instanceof AreaEffectCloud)) {
      ProjectileSource shooter;
      // An area-effect cloud is not a projectile and exposes its thrower through getSource; both
      // potion types are projectiles, so the cast holds.
      if (damager instanceof AreaEffectCloud cloud) {
        shooter = cloud.getSource();
      } else {
        shooter = ((Projectile) damager).getShooter();
      }
      return shooter instanceof Player player ? player : null;
    }

    // Only a wolf whose owner is a player counts; a wolf with no player owner yields null.
    if (protectWolves && damager instanceof Wolf wolf) {
      AnimalTamer owner = wolf.getOwner();
      return owner instanceof Player player ? player : null;
    }

    return null;
  }
}
