// Stand-in for Bukkit's Player: a living entity that is told messages, holds an item, has XP
// levels and may be an operator. What it is told is printed as "[name] line".
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender, AnimalTamer {
    private final PrintStream out;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op;
    private boolean sneaking;
    private int level;

    public Player(String name, Location location, PrintStream out) {
        super(name, location, 20);
        this.out = out;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) {
            out.println("[" + getName() + "] " + ChatColor.stripColor(line));
        }
    }

    /** Both of WolfNames's permissions default to op, so an operator has them and no one else. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
