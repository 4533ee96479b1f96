// Stand-in for Bukkit's EnderDragon: a Boss, not a Monster.
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderDragon extends LivingEntity implements Boss {
    public EnderDragon(String name, Location location) {
        super(name, location, 200);
    }
}
