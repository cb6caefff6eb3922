// Stand-in for the Paper server API.
package org.bukkit.entity;

public class LingeringPotion extends ThrownPotion {
}
