// Stand-in for Bukkit's Attribute: the three attributes WolfNames sets.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH, GENERIC_ATTACK_DAMAGE, GENERIC_MOVEMENT_SPEED
}
