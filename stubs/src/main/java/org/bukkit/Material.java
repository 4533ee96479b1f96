// Stand-in for Bukkit's Material: a few items a player can hold from the console.
package org.bukkit;

public enum Material {
    AIR, BONE, STICK
}
