// Stand-in for Bukkit's Wolf: an animal with an owner once tamed, and a collar colour.
package org.bukkit.entity;

import org.bukkit.DyeColor;
import org.bukkit.Location;

public class Wolf extends Animals {
    private AnimalTamer owner;
    private DyeColor collarColor = DyeColor.RED;

    public Wolf(String name, Location location) {
        super(name, location, 8);
    }

    public boolean isTamed() {
        return owner != null;
    }

    public AnimalTamer getOwner() {
        return owner;
    }

    public void setOwner(AnimalTamer owner) {
        this.owner = owner;
    }

    public DyeColor getCollarColor() {
        return collarColor;
    }

    public void setCollarColor(DyeColor collarColor) {
        this.collarColor = collarColor;
    }
}
