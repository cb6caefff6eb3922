// Stand-in for the Paper server API.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Values by dotted path; nested maps are sections. A getter falls back to the defaults, then to its argument. */
public class ConfigurationSection {
  protected ConfigurationSection defaults;
  private final Map<String, Object> values = new LinkedHashMap<>();

  public Set<String> getKeys(boolean deep) {
    // The deep flag is ignored: only this section's own keys come back, where Bukkit with true
    // also lists nested paths.
    return new LinkedHashSet<>(values.keySet());
  }

  /**
   * Unlike Bukkit, get and contains ignore the defaults; only the typed getters fall back to them.
   */
  public Object get(String path) {
    int dot = path.indexOf('.');
    if (dot < 0) {
      return values.get(path);
    }
    ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
    return section == null ? null : section.get(path.substring(dot + 1));
  }

  public boolean contains(String path) {
    return get(path) != null;
  }

  /** Makes the sections on the way; null removes the value. */
  public void set(String path, Object value) {
    int dot = path.indexOf('.');
    if (dot >= 0) {
      String head = path.substring(0, dot);
      ConfigurationSection section = getConfigurationSection(head);
      if (section == null && value != null) {
        section = createSection(head);
      }
      if (section != null) {
        section.set(path.substring(dot + 1), value);
      }
    } else if (value == null) {
      values.remove(path);
    } else if (value instanceof Map<?, ?> map) {
      ConfigurationSection section = createSection(path);
      map.forEach((key, child) -> section.set(String.valueOf(key), child));
    } else {
      values.put(path, value);
    }
  }

  public ConfigurationSection createSection(String path) {
    ConfigurationSection section = new ConfigurationSection();
    set(path, section);
    return section;
  }

  public ConfigurationSection getConfigurationSection(String path) {
    return get(path) instanceof ConfigurationSection section ? section : null;
  }

  public String getString(String path) {
    return getString(path, null);
  }

  public String getString(String path, String def) {
    Object value = find(path);
    return value == null ? def : value.toString();
  }

  public boolean getBoolean(String path) {
    return getBoolean(path, false);
  }

  public boolean getBoolean(String path, boolean def) {
    return find(path) instanceof Boolean value ? value : def;
  }

  public long getLong(String path, long def) {
    return find(path) instanceof Number value ? value.longValue() : def;
  }

  public double getDouble(String path, double def) {
    return find(path) instanceof Number value ? value.doubleValue() : def;
  }

  protected Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
    return map;
  }

  private Object find(String path) {
    Object value = get(path);
    return value == null && defaults != null ? defaults.get(path) : value;
  }
}
