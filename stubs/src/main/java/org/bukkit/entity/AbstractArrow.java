// Stand-in for the Paper server API.
package org.bukkit.entity;

public class AbstractArrow extends Projectile {
}
