// Stand-in for Bukkit's Color: an RGB value, with the one constant WolfNames uses.
package org.bukkit;

public final class Color {
    public static final Color RED = new Color(0xFF0000);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06X", rgb);
    }
}
