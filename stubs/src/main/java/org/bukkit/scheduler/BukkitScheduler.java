// Stand-in for the Paper server API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Timers run when the console advances the ticks; asynchronous tasks run on their own thread. */
public final class BukkitScheduler {
  private final List<Timer> timers = new ArrayList<>();
  private long tick;

  public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
    // No check that the plug-in is enabled, while Bukkit throws IllegalPluginAccessException.
    timers.add(new Timer(plugin, task, period, tick + delay));
  }

  public void runTaskAsynchronously(Plugin plugin, Runnable task) {
    new Thread(task).start();
  }

  public void advance(long ticks) {
    for (long end = tick + ticks; tick < end; ) {
      tick++;
      for (Timer timer : new ArrayList<>(timers)) {
        if (timer.next == tick && timer.plugin.isEnabled()) {
          timer.next += timer.period;
          timer.task.run();
        }
      }
    }
  }

  private static final class Timer {
    private final Plugin plugin;
    private final Runnable task;
    private final long period;
    private long next;

    private Timer(Plugin plugin, Runnable task, long period, long next) {
      this.plugin = plugin;
      this.task = task;
      this.period = period;
      this.next = next;
    }
  }
}
