// Stand-in for Bukkit's Block: only the light level, which is the world's.
package org.bukkit.block;

import org.bukkit.Location;

public class Block {
    private final Location location;

    public Block(Location location) {
        this.location = location;
    }

    public byte getLightLevel() {
        return (byte) location.getWorld().getLightLevel();
    }
}
