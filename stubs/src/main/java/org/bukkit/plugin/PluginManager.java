// Stand-in for the Paper server API.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final List<Handler> handlers = new ArrayList<>();

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  public List<Plugin> getPlugins() {
    return new ArrayList<>(plugins.values());
  }

  public void enablePlugin(Plugin plugin) {
    plugins.put(plugin.getName(), plugin);
    plugin.setEnabled(true);
  }

  public void disablePlugin(Plugin plugin) {
    // Only clears the flag; Bukkit also unregisters the plug-in's listeners.
    plugin.setEnabled(false);
  }

  public void registerEvents(Listener listener, Plugin plugin) {
    for (Method method : listener.getClass().getMethods()) {
      if (method.isAnnotationPresent(EventHandler.class)) {
        handlers.add(new Handler(plugin, listener, method));
      }
    }
  }

  /** Hands the event to every handler of an enabled plug-in that takes its type. */
  public void callEvent(Object event) throws ReflectiveOperationException {
    for (Handler handler : handlers) {
      // Bukkit orders handlers by priority and skips cancelled events for ignoreCancelled ones;
      // this stub does neither.
      if (handler.plugin().isEnabled() && handler.method().getParameterTypes()[0].isInstance(event)) {
        handler.method().invoke(handler.listener(), event);
      }
    }
  }

  private record Handler(Plugin plugin, Listener listener, Method method) {
  }
}
