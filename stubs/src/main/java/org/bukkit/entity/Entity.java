// Stand-in for Bukkit's Entity: a named thing at a location in the world.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final String name;
    private Location location;
    private String customName;
    private boolean customNameVisible;
    private EntityDamageEvent lastDamageCause;

    public Entity(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location destination) {
        // Only the location changes, so a destination in another world leaves the entity in the
        // first world's list, and the call never fails as Bukkit's can.
        location = destination;
        return true;
    }

    public boolean teleport(Entity destination) {
        return teleport(destination.getLocation());
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity other : getWorld().getEntities()) {
            Location at = other.getLocation();
            if (other != this && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent lastDamageCause) {
        this.lastDamageCause = lastDamageCause;
    }

    public void remove() {
        getWorld().removeEntity(this);
    }
}
