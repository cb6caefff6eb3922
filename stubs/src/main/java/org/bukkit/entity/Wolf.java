// Stand-in for the Paper server API.
package org.bukkit.entity;

public class Wolf extends Entity {
  private AnimalTamer owner;

  public AnimalTamer getOwner() {
    return owner;
  }

  public void setOwner(AnimalTamer owner) {
    this.owner = owner;
  }
}
