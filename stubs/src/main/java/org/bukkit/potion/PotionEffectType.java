// Stand-in for Bukkit's PotionEffectType: the effects WolfNames gives.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED, SLOWNESS, STRENGTH, WEAKNESS, JUMP_BOOST, RESISTANCE, REGENERATION, POISON,
    INVISIBILITY, NIGHT_VISION, FIRE_RESISTANCE
}
