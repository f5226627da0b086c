// Stand-in for Minecraft: a text colour (RGB), possibly named after a formatting code.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.ChatFormatting;

import java.util.Locale;

public final class TextColor {
    public static final Codec<TextColor> CODEC = Codec.STRING.comapFlatMap(TextColor::parseColor, TextColor::serialize);
    private final int value;
    private final String name;

    private TextColor(int value, String name) { this.value = value & 0xFFFFFF; this.name = name; }
    private TextColor(int value) { this(value, null); }

    public int getValue() { return value; }
    public String serialize() { return name != null ? name : formatValue(); }
    public String formatValue() { return String.format(Locale.ROOT, "#%06X", value); }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        Integer c = format.getColor();
        return c == null ? null : new TextColor(c, format.getName());
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb); }

    public static DataResult<TextColor> parseColor(String s) {
        if (s.startsWith("#")) {
            try {
                // Hex values above 0xFFFFFF are accepted here and cut to 24 bits by the
                // constructor. Minecraft's parseColor returns an out-of-range error for them.
                return DataResult.success(fromRgb(Integer.parseInt(s.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + s);
            }
        }
        ChatFormatting f = ChatFormatting.getByName(s);
        if (f == null || !f.isColor()) return DataResult.error(() -> "Invalid color name: " + s);
        return DataResult.success(fromLegacyFormat(f));
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return Integer.hashCode(value); }
    @Override public String toString() { return serialize(); }
}
