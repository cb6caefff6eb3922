/*
 * Drives the plugin end to end through the test Server: each test calls start to write fresh
 * LifeHeartsPro and plugin files into a temporary folder and enable the plug-ins, then types
 * console lines and checks the printed text or the files on disk. Everything the server, players
 * and loggers print lands in one buffer; run clears it before each batch of lines and returns what
 * they printed, while await polls it uncleared for log lines from asynchronous work. A hit's
 * verdict is always its last printed line, which cancelled reads. Tests that call start twice get
 * a new server on the same folder and buffer.
 */
package dev.codex.friendlyfireguard;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plugin as the stand-in server does, after LifeHeartsPro with teams Red (Alice, Bob)
 * and Blue (Carol), and types console lines.
 */
class FriendlyFireGuardTest {
  /**
   * Relative to the plugins folder, as read and write prepend "plugins/".
   */
  private static final String CONFIG = "FriendlyFireGuard/config.yml";

  /**
   * JUnit gives each test a fresh empty directory, used as the server folder, so no files carry
   * over between tests.
   */
  @TempDir
  File folder;
  /**
   * Shared by the server, its players and its loggers; run resets it, but start does not, so
   * enable-time logs stay visible to await.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  /**
   * Replaced on every start; the new Server also becomes the one Bukkit's static methods reach.
   */
  private Server server;

  @Test
  void enableWritesTheSixFilesAndMergesMissingKeys() throws Exception {
    // Only cooldown_ms is given, so the check that it stays 5 while protect_projectiles appears
    // shows that missing defaults are merged without overwriting set values.
    start(true, "feedback:\n  cooldown_ms: 5\n");
    for (String file : List.of("config.yml", "sounds.yml", "locale/en_us.yml", "locale/de_eu.yml", "locale/es_es.yml", "locale/fr_fr.yml")) {
      assertTrue(new File(folder, "plugins/FriendlyFireGuard/" + file).isFile(), file);
    }
    assertTrue(read(CONFIG).contains("cooldown_ms: 5") && read(CONFIG).contains("protect_projectiles: true"));
  }

  @Test
  void meleeHitBetweenTeammatesIsCancelled() throws Exception {
    start(true, "");
    assertTrue(cancelled("hit Alice Bob"));
  }

  @Test
  void arrowAndPotionOfATeammateAreCancelled() throws Exception {
    start(true, "");
    assertTrue(cancelled("hit Alice Bob arrow") && cancelled("hit Alice Bob potion"));
  }

  @Test
  void blockedHitGivesFeedbackOncePerCooldown() throws Exception {
    start(true, "");
    // The attacker gets the chat message, an action bar and a sound, and the victim only an action
    // bar and a different sound.
    String feedback = run("hit Alice Bob");
    for (String line : List.of("Alice <chat> §b§lFriendlyFire §8» §7§cYou cannot damage your teammate.", "Alice <action bar> &b",
        "Bob <action bar> &b", "Alice <sound> ENTITY_VILLAGER_NO 0.8 1.2", "Bob <sound> BLOCK_NOTE_BLOCK_PLING 0.8 1.2")) {
      assertTrue(feedback.contains(line), line);
    }
    assertFalse(feedback.contains("Bob <chat>"));
    // A second hit straight after still within the cooldown prints only the verdict, with no chat,
    // action bar or sound.
    assertEquals("hit cancelled\n", run("hit Alice Bob"));
  }

  @Test
  void noOrUnknownArgumentsShowHelp() throws Exception {
    start(true, "");
    assertTrue(run("run console friendlyfire").contains("Commands:"));
    // An unknown extra argument after reload falls back to help, the same as no argument at all.
    assertTrue(run("run console friendlyfire reload now").contains("/friendlyfire info <team>"));
  }

  @Test
  void reloadAppliesAChangedConfig() throws Exception {
    start(true, "");
    // The file is edited on disk first; only the reload makes the plugin read it.
    write(CONFIG, read(CONFIG).replace("protect_projectiles: true", "protect_projectiles: false"));
    assertTrue(run("run console friendlyfire reload").contains("The configuration was reloaded."));
    assertFalse(cancelled("hit Alice Bob arrow"));
  }

  @Test
  void teamCommandStoresTheStateUnderTheNormalisedKey() throws Exception {
    start(true, "");
    // RED is typed in upper case, yet the entry must land under red, as checked next.
    assertTrue(run("run console friendlyfire team RED on").contains("Friendly fire for §eRed §7is now §aon"));
    assertTrue(read(CONFIG).contains("red:\n    friendly_fire: true"));
    assertFalse(cancelled("hit Alice Bob"));
    run("run console friendlyfire team red off");
    assertTrue(cancelled("hit Alice Bob"));
  }

  @Test
  void infoShowsStatusAndSize() throws Exception {
    start(true, "");
    String info = run("run console friendlyfire info red");
    assertTrue(info.contains("Team §eRed") && info.contains("Friendly fire: §coff") && info.contains("Members: §e2"), info);
  }

  @Test
  void tabCompletesSubcommandsTeamsAndStates() throws Exception {
    start(true, "");
    // Each tab line prints one list: subcommands, then teams matching "r" regardless of case, then
    // states matching "o".
    assertEquals("[info, reload, team]\n[Red]\n[off, on]\n",
        run("tab console friendlyfire ", "tab console friendlyfire team r", "tab console friendlyfire team Red o"));
  }

  @Test
  void localeDefaultChoosesTheLanguageAndAnUnknownOneFallsBackToEnglish() throws Exception {
    // DE-eu in mixed case and with a hyphen must still pick the German locale, whose help says
    // Befehle.
    start(true, "locale:\n  default: DE-eu\n");
    assertTrue(run("run console friendlyfire").contains("Befehle:"));
    // An unknown locale must not break reload and falls back to English messages.
    write(CONFIG, read(CONFIG).replace("DE-eu", "xx_yy"));
    assertTrue(run("run console friendlyfire reload").contains("The configuration was reloaded."));
  }

  @Test
  void teamEntriesAreCreatedOnDamageAndByTheTimedSync() throws Exception {
    start(true, "");
    // A team that appears after start gets its entry only when one of its members is hit.
    write("LifeHeartsPro/teams.yml", "Green: [Dan, Eve]\n");
    run("hit Dan Eve");
    assertTrue(read(CONFIG).contains("green:"));
    write("LifeHeartsPro/teams.yml", "Gold: [Finn]\n");
    // The timed sync has not run after 199 ticks and has after the 200th; the hit does not count
    // as a tick.
    run("tick 199");
    assertFalse(read(CONFIG).contains("gold:"));
    run("tick 1");
    assertTrue(read(CONFIG).contains("gold:"));
  }

  @Test
  void lifeHeartsFriendlyFireIsForcedTrueAndItsAbsenceDisablesThePlugin() throws Exception {
    start(true, "");
    assertTrue(read("LifeHeartsPro/config.yml").contains("friendly-fire: true"));
    // Without LifeHeartsPro the plugin disables itself, so its command is refused and the server
    // prints "Command not run".
    start(false, "");
    assertTrue(out.toString(UTF_8).contains("LifeHeartsPro was not found"));
    assertEquals("Command not run: friendlyfire\n", run("run console friendlyfire"));
  }

  @Test
  void commandsPlayTheSoundsOfSoundsYml() throws Exception {
    // Written before start so the plugin keeps this sounds.yml; "nope" is not a Sound, which makes
    // the usage sound log a warning instead of playing.
    write("FriendlyFireGuard/sounds.yml", "help:\n  name: ENTITY_PLAYER_LEVELUP\n  volume: 0.5\n  pitch: 2\nusage:\n  name: nope\n");
    start(true, "");
    // The pitch 2 comes back as the float 2.0.
    assertTrue(run("run Alice friendlyfire").contains("Alice <sound> ENTITY_PLAYER_LEVELUP 0.5 2.0"));
    // The manage permission lets Alice past the permission check to the usage message and its
    // sound.
    assertTrue(run("grant Alice friendlyfire.manage", "run Alice friendlyfire team red maybe").contains("Unknown sound: nope"));
    // The console is not a player, so it hears nothing.
    assertFalse(run("run console friendlyfire").contains("<sound>"));
  }

  @Test
  void updateCheckLogsANewerVersionOrTheFailure() throws Exception {
    // Port 0 lets the system pick a free port; every path answers with the five bytes of "2.0.0".
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 5);
      exchange.getResponseBody().write("2.0.0".getBytes(UTF_8));
      exchange.close();
    });
    http.start();
    String config = "update_checker:\n  url: http://127.0.0.1:" + http.getAddress().getPort() + "/\n";
    start(true, config);
    // await polls because the check runs as an asynchronous task and may log after start returns.
    await("A new version is available: 2.0.0 (this is 1.0.0).");
    // With the HTTP server stopped, the second start's request fails and the failure is logged
    // instead.
    http.stop(0);
    start(true, config);
    await("The update check failed");
  }

  @Test
  void onlyTeammatesWithoutBypassAreBlocked() throws Exception {
    start(true, "");
    // Players of different teams, players in no team and a hit on oneself must all go through.
    assertFalse(cancelled("hit Alice Carol") || cancelled("hit Yan Zed") || cancelled("hit Alice Alice arrow"));
    run("grant Alice friendlyfireguard.bypass");
    assertFalse(cancelled("hit Alice Bob"));
  }

  @Test
  void ruleSwitchesDecideWhichIndirectDamageCounts() throws Exception {
    start(true, "");
    // Defaults protect tridents, lingering potions and effect clouds but not wolves; the second
    // start flips these switches while arrows stay protected.
    assertTrue(cancelled("hit Alice Bob trident") && cancelled("hit Alice Bob lingering") && cancelled("hit Alice Bob cloud"));
    assertFalse(cancelled("hit Alice Bob wolf"));
    start(true, "rules:\n  protect_tridents: false\n  protect_potions: false\n  protect_wolves: true\n");
    assertTrue(cancelled("hit Alice Bob arrow") && cancelled("hit Alice Bob wolf"));
    assertFalse(cancelled("hit Alice Bob trident") || cancelled("hit Alice Bob potion") || cancelled("hit Alice Bob cloud"));
  }

  @Test
  void commandsRefuseWhatTheyCannotDo() throws Exception {
    // Dave was granted nothing, so reload is refused; Green is not in the teams.yml that start
    // writes, so it is not found.
    start(true, "commands:\n  info_command_enabled: false\n");
    assertTrue(run("run Dave friendlyfire reload").contains("You do not have permission"));
    assertTrue(run("run console friendlyfire info red").contains("This command is turned off."));
    assertTrue(run("run console friendlyfire team Green off").contains("The team §eGreen §cwas not found."));
    assertTrue(run("run console friendlyfire team red maybe").contains("Usage: §e/friendlyfire team"));
    // With the info command off, tab completion leaves it out too.
    assertEquals("[reload, team]\n", run("tab console friendlyfire "));
  }

  @Test
  void startMigratesTheLegacyPrefixAndRemovesDeletedTeamsOnlyWhenAsked() throws Exception {
    // The legacy prefix must be rewritten to the current one on start.
    write("FriendlyFireGuard/locale/en_us.yml", "prefix: '&8# &7'\n");
    String gone = "team_settings:\n  gone:\n    friendly_fire: true\n";
    start(true, gone);
    assertTrue(read("FriendlyFireGuard/locale/en_us.yml").contains("&8» &7"));
    assertTrue(read(CONFIG).contains("gone:"));
    // The same stale team entry survives the first start and goes only when
    // remove_deleted_team_entries is true.
    start(true, "teams:\n  remove_deleted_team_entries: true\n" + gone);
    assertFalse(read(CONFIG).contains("gone:"));
  }

  /**
   * Rewrites LifeHeartsPro's friendly-fire to false so the forcing test sees a change, resets
   * teams to Red and Blue, and replaces the plugin config, an empty one meaning defaults only.
   */
  private void start(boolean withLifeHearts, String config) throws Exception {
    write("LifeHeartsPro/config.yml", "teams:\n  friendly-fire: false\n");
    write("LifeHeartsPro/teams.yml", "Red: [Alice, Bob]\nBlue: [Carol]\n");
    write(CONFIG, config);
    server = new Server(folder, new PrintStream(out, true, UTF_8));
    // Server.start reads plugin.yml from the test's class loader and loads the plugin's main class
    // from it.
    server.start(withLifeHearts, List.of(getClass().getClassLoader()));
  }

  private String run(String... lines) {
    // Cleared first so the result holds only what these lines printed.
    out.reset();
    for (String line : lines) {
      server.console(line);
    }
    return out.toString(UTF_8);
  }

  private boolean cancelled(String hit) {
    // endsWith, because feedback lines print before the verdict.
    return run(hit).endsWith("hit cancelled\n");
  }

  private void await(String log) throws InterruptedException {
    // At most 100 waits of 50 ms, about five seconds, before the assertion below fails.
    for (int i = 0; i < 100 && !out.toString(UTF_8).contains(log); i++) {
      Thread.sleep(50);
    }
    assertTrue(out.toString(UTF_8).contains(log), log);
  }

  private void write(String path, String text) throws Exception {
    File file = new File(folder, "plugins/" + path);
    // Makes nested folders such as locale/ before writing.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  private String read(String path) throws Exception {
    return Files.readString(new File(folder, "plugins/" + path).toPath());
  }
}
