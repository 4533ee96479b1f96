// Stand-in for Bukkit's ElderGuardian: a Monster, not a Boss.
package org.bukkit.entity;

import org.bukkit.Location;

public class ElderGuardian extends Monster {
    public ElderGuardian(String name, Location location) {
        super(name, location, 80);
    }
}
