// Stand-in for Bukkit's Particle: the particles WolfNames spawns, and dust options.
package org.bukkit;

public enum Particle {
    HEART, ITEM_SLIME, SNOWFLAKE, TOTEM_OF_UNDYING, PORTAL, FIREWORK, END_ROD, CLOUD, CRIT,
    ELECTRIC_SPARK, ANGRY_VILLAGER, HAPPY_VILLAGER, ENCHANTED_HIT, NOTE, EXPLOSION_EMITTER, SMOKE,
    DUST, SOUL, ENCHANT;

    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * Accepts a null colour, unlike Bukkit, which rejects it.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        @Override
        public String toString() {
            return "dust " + color + " size " + size;
        }
    }
}
