// Stand-in for Bukkit's Animals: a passive mob.
package org.bukkit.entity;

import org.bukkit.Location;

public class Animals extends LivingEntity {
    public Animals(String name, Location location, double maxHealth) {
        super(name, location, maxHealth);
    }
}
