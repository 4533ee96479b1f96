// Stand-in for Bukkit's Sound: the sounds WolfNames plays.
package org.bukkit;

public enum Sound {
    ITEM_TOTEM_USE, ENTITY_PLAYER_LEVELUP, UI_TOAST_CHALLENGE_COMPLETE, ITEM_SHIELD_BLOCK,
    ENTITY_WOLF_HOWL, ENTITY_WOLF_AMBIENT, ENTITY_EXPERIENCE_ORB_PICKUP
}
