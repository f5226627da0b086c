// Stand-in for Catnip: an ARGB colour value.
package net.createmod.catnip.theme;

public class Color {
    protected int value;

    public Color(int rgb) {
        this.value = 0xFF000000 | rgb;
    }

    public Color(int r, int g, int b, int a) {
        this.value = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    public int getRed() { return (value >> 16) & 0xFF; }
    public int getGreen() { return (value >> 8) & 0xFF; }
    public int getBlue() { return value & 0xFF; }
    public int getAlpha() { return (value >> 24) & 0xFF; }
    public int getRGB() { return value; }
}
