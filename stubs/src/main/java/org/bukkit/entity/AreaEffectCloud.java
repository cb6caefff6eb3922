// Stand-in for the Paper server API.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public class AreaEffectCloud extends Entity {
  private ProjectileSource source;

  public ProjectileSource getSource() {
    return source;
  }

  public void setSource(ProjectileSource source) {
    this.source = source;
  }
}
