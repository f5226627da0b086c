// Stand-in for Minecraft: a map colour (id and RGB) with packed-id encoding and brightness.
package net.minecraft.world.level.material;

public class MapColor {
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor GOLD = new MapColor(30, 0xFAEE4D);
    public static final MapColor TERRACOTTA_BROWN = new MapColor(47, 0x4C3223);

    public final int col;
    public final int id;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        MATERIAL_COLORS[id] = this;
    }

    public static MapColor byId(int id) {
        // Out-of-range ids give NONE here, while Minecraft's byId throws for them.
        MapColor c = id >= 0 && id < MATERIAL_COLORS.length ? MATERIAL_COLORS[id] : null;
        return c == null ? NONE : c;
    }

    /** The colour at this brightness, as 0xAABBGGRR. */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int m = brightness.modifier;
        int r = (col >> 16 & 0xFF) * m / 255;
        int g = (col >> 8 & 0xFF) * m / 255;
        int b = (col & 0xFF) * m / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public static int getColorFromPackedId(int packed) {
        int p = packed & 0xFF;
        return byId(p >> 2).calculateRGBColor(Brightness.byId(p & 3));
    }

    public byte getPackedId(Brightness brightness) {
        return (byte) (id << 2 | brightness.id & 3);
    }

    public enum Brightness {
        LOW(0, 180),
        NORMAL(1, 220),
        HIGH(2, 255),
        LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }

        static Brightness byId(int id) {
            for (Brightness b : values()) if (b.id == id) return b;
            return LOW;
        }
    }
}
