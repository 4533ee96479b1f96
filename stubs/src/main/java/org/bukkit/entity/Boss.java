// Stand-in for Bukkit's Boss: marks the boss mobs.
package org.bukkit.entity;

public interface Boss {
}
