// Stand-in for Bukkit's World: one world holding its entities. Particles, sounds and lightning
// are printed as one line each on the server's output.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Entity;

public class World {
    private final PrintStream out;
    private final List<Entity> entities = new ArrayList<>();
    private int lightLevel = 15;

    public World(PrintStream out) {
        this.out = out;
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public void setLightLevel(int lightLevel) {
        this.lightLevel = lightLevel;
    }

    /**
     * Only a line is printed here; the offsets are ignored, unlike Bukkit, which spreads the
     * particles by them.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
        out.println("* particle " + particle + " x" + count + " at " + location);
    }

    /**
     * The extra value is dropped.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, T data) {
        out.println("* particle " + particle + " x" + count + " at " + location + " (" + data + ")");
    }

    /**
     * Volume and pitch are ignored.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out.println("* sound " + sound + " at " + location);
    }

    public void strikeLightningEffect(Location location) {
        out.println("* lightning at " + location);
    }
}
