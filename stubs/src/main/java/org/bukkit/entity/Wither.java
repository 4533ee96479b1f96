// Stand-in for Bukkit's Wither: a Monster and a Boss.
package org.bukkit.entity;

import org.bukkit.Location;

public class Wither extends Monster implements Boss {
    public Wither(String name, Location location) {
        super(name, location, 300);
    }
}
