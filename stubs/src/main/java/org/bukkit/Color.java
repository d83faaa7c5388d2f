// Stand-in for the Bukkit API class org.bukkit.Color: an immutable ARGB colour.
package org.bukkit;

public final class Color {
    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        check("Alpha", alpha);
        check("Red", red);
        check("Green", green);
        check("Blue", blue);
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    private static void check(String name, int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(name + " [" + value + "] is not between 0-255");
        }
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(255, red, green, blue);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public int getAlpha() {
        return alpha;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int asRGB() {
        return red << 16 | green << 8 | blue;
    }

    public int asARGB() {
        return alpha << 24 | asRGB();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color other && other.asARGB() == asARGB();
    }

    @Override
    public int hashCode() {
        return asARGB() ^ Color.class.hashCode();
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + Integer.toHexString(asARGB()).toUpperCase() + "]";
    }
}
