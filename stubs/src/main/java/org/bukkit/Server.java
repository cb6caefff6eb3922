// Stand-in for the Paper server, the plug-in's host, written for this project's tests and runs: it
// loads the plug-ins, enables them after the LifeHeartsPro stand-in and takes typed console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import lifeheartspro.LifeHeartsPro;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LingeringPotion;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
  private static final String USAGE = "Lines: run|tab <console|player> <command line>, "
      + "hit <attacker> <victim> [arrow|trident|potion|lingering|cloud|wolf], grant <player> <permission>, tick <n>, stop";

  private final PluginManager pluginManager = new PluginManager();
  private final BukkitScheduler scheduler = new BukkitScheduler();
  private final Map<String, Player> players = new HashMap<>();
  private final File folder;
  private final PrintStream out;
  private final CommandSender console = new CommandSender() {
    @Override
    public void sendMessage(String message) {
      out.println(message);
    }

    @Override
    public boolean hasPermission(String permission) {
      return true;
    }
  };

  public Server(File folder, PrintStream out) {
    this.folder = folder;
    this.out = out;
    Bukkit.setServer(this);
  }

  /** Arguments: the server folder, whose plugins/*.jar are loaded; any second one leaves LifeHeartsPro out. */
  public static void main(String[] args) throws Exception {
    Server server = new Server(new File(args[0]), new PrintStream(System.out, true, StandardCharsets.UTF_8));
    List<ClassLoader> loaders = new ArrayList<>();
    File[] jars = new File(args[0], "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
    for (File jar : jars == null ? new File[0] : jars) {
      loaders.add(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
    }
    server.start(args.length == 1, loaders);
    server.out.println(USAGE);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
      server.console(line);
    }
  }

  /** Enables LifeHeartsPro when asked, then each plug-in whose plugin.yml the loader holds. */
  public void start(boolean withLifeHearts, List<ClassLoader> loaders) throws IOException, ReflectiveOperationException {
    // Paper orders enabling by the depend and softdepend entries of plugin.yml; here
    // LifeHeartsPro, when asked for, is always enabled first and the other plug-ins follow the
    // order of the loaders list.
    if (withLifeHearts) {
      PluginDescriptionFile description = new PluginDescriptionFile(new StringReader("name: LifeHeartsPro\nversion: 1.0.0"));
      enable(new LifeHeartsPro(), description, LifeHeartsPro.class.getClassLoader());
    }
    for (ClassLoader loader : loaders) {
      try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
        PluginDescriptionFile description = new PluginDescriptionFile(reader);
        enable((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance(), description, loader);
      }
    }
  }

  public void console(String line) {
    String[] words = line.split(" ", 3);
    try {
      switch (words[0]) {
        case "run", "tab" -> command(words[0].equals("run"), words[1].equals("console") ? console : player(words[1]), words[2].split(" ", -1));
        case "hit" -> hit(player(words[1]), words[2].split(" "));
        case "grant" -> player(words[1]).grant(words[2]);
        case "tick" -> scheduler.advance(Long.parseLong(words[1]));
        default -> out.println(USAGE);
      }
    } catch (RuntimeException | ReflectiveOperationException exception) {
      out.println(exception + System.lineSeparator() + USAGE);
    }
  }

  public Logger logger(String name) {
    Logger logger = Logger.getAnonymousLogger();
    logger.setUseParentHandlers(false);
    logger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    return logger;
  }

  public File getFolder() {
    return folder;
  }

  public PluginManager getPluginManager() {
    return pluginManager;
  }

  public BukkitScheduler getScheduler() {
    return scheduler;
  }

  private void enable(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
    plugin.init(this, description, loader);
    pluginManager.enablePlugin(plugin);
  }

  private void command(boolean run, CommandSender sender, String[] line) {
    String[] args = Arrays.copyOfRange(line, 1, line.length);
    for (Plugin plugin : pluginManager.getPlugins()) {
      PluginCommand command = ((JavaPlugin) plugin).getCommand(line[0]);
      if (command == null) {
        continue;
      }
      if (!run) {
        out.println(command.tabComplete(sender, line[0], args));
      } else if (!command.execute(sender, line[0], args)) {
        // Paper, on a false result, sends the usage text that plugin.yml gives the command; this
        // prints a fixed line instead.
        out.println("Command not run: " + line[0]);
      }
      return;
    }
    out.println("Unknown command: " + line[0]);
  }

  private void hit(Player attacker, String[] rest) throws ReflectiveOperationException {
    String how = rest.length > 1 ? rest[1] : "melee";
    Entity damager = switch (how) {
      case "melee" -> attacker;
      case "arrow" -> shot(new AbstractArrow(), attacker);
      case "trident" -> shot(new Trident(), attacker);
      case "potion" -> shot(new ThrownPotion(), attacker);
      case "lingering" -> shot(new LingeringPotion(), attacker);
      case "cloud" -> {
        AreaEffectCloud cloud = new AreaEffectCloud();
        cloud.setSource(attacker);
        yield cloud;
      }
      case "wolf" -> {
        Wolf wolf = new Wolf();
        wolf.setOwner(attacker);
        yield wolf;
      }
      default -> throw new IllegalArgumentException("Unknown damager: " + how);
    };
    // The real event also needs a damage cause and an amount; this one is built from damager and
    // victim alone.
    EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, player(rest[0]));
    pluginManager.callEvent(event);
    out.println(event.isCancelled() ? "hit cancelled" : "hit went through");
  }

  private static Projectile shot(Projectile projectile, Player shooter) {
    projectile.setShooter(shooter);
    return projectile;
  }

  private Player player(String name) {
    // Any name becomes a player on first use and stays for the server's life, where Paper knows
    // only players who have joined.
    return players.computeIfAbsent(name, key -> new Player(key, out));
  }
}
