/*
 * Holds one ticket's artwork as a 64x32 raster of 4-bit palette indexes packed two per byte, plus
 * a 16-colour palette forced opaque, a watermark flag, and either a double-sided flag or a
 * separate back face. The constructor copies the arrays and derives the front and back views, the
 * ink flag and a cached hash, so instances behave as values. Three formats carry the same data:
 * NBT tags, a network buffer and a JSON template. The NBT and JSON readers also accept the older
 * 32x16 raster and upscale it through fromSerializedPixels. Every reader allows only one level of
 * nested back face.
 */
package com.daltedex.ticket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

public final class TicketFace {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 32;
    public static final int COLORS = 16;
    /**
     * Two pixels share a byte, so 64*32/2 = 1024 bytes; the old 32x16 raster needs 256.
     */
    public static final int PIXEL_BYTES = WIDTH * HEIGHT / 2;
    /**
     * Caps the character length of a JSON template before it is parsed.
     */
    public static final int MAX_TEMPLATE_LENGTH = 8192;
    private static final int OLD_WIDTH = WIDTH / 2;
    private static final int OLD_HEIGHT = HEIGHT / 2;
    private static final int OLD_PIXEL_BYTES = OLD_WIDTH * OLD_HEIGHT / 2;
    public static final TicketFace BLANK = new TicketFace(new int[] {
            -923959, -13158351, -13084334, -11369350,
            -7886176, -7974850, -5349305, -2781598,
            -5932488, -2840496, -1849481, -12367014,
            -10194553, -6773844, -5989760, -2964319
    }, new byte[PIXEL_BYTES], false);
    /**
     * Shares BLANK's palette and empty raster but sets the watermark, so it does not compare equal
     * to BLANK.
     */
    public static final TicketFace LEGACY = new TicketFace(BLANK.palette, BLANK.pixels, true);
    private static final String ENCODING = "4bpp-row-major-high-nibble-first-hex";

    private final int[] palette;
    private final byte[] pixels;
    private final boolean watermark;
    private final boolean doubleSided;
    private final TicketFace explicitBack;
    private final TicketFace front;
    private final TicketFace back;
    private final boolean hasInk;
    private final int hash;

    public TicketFace(int[] palette, byte[] pixels, boolean watermark) {
        this(palette, pixels, watermark, false);
    }

    public TicketFace(int[] palette, byte[] pixels, boolean watermark, boolean doubleSided) {
        this(palette, pixels, watermark, doubleSided, null);
    }

    private TicketFace(int[] palette, byte[] pixels, boolean watermark, boolean doubleSided, TicketFace explicitBack) {
        // Rejects anything but exactly 16 colours and 1024 packed bytes, so an old-size raster
        // must be upscaled by fromSerializedPixels first.
        if (palette == null || palette.length != COLORS || pixels == null || pixels.length != PIXEL_BYTES) throw new IllegalArgumentException("Invalid ticket face dimensions");
        this.palette = palette.clone();
        // Forces full alpha on every colour, so a stored palette always compares and hashes as
        // opaque.
        for (int i = 0; i < this.palette.length; i++) this.palette[i] |= 0xff000000;
        this.pixels = pixels.clone();
        this.watermark = watermark;
        this.doubleSided = doubleSided;
        this.explicitBack = explicitBack;
        // A plain single-sided face is its own front; otherwise front is a fresh single-sided copy
        // of the same artwork, which keeps the duplex flag and explicit back out of it.
        this.front = !doubleSided && explicitBack == null ? this : new TicketFace(this.palette, this.pixels, watermark);
        // A double-sided face shows the same art on the back, without the watermark when it has
        // one; otherwise back is the explicit face or null, which back() turns into BLANK.
        this.back = doubleSided ? watermark ? new TicketFace(this.palette, this.pixels, false) : this.front : explicitBack;
        boolean ink = false;
        for (byte pixel : this.pixels) ink |= pixel != 0;
        this.hasInk = ink;
        // The hash is computed once and mixes in the flags and the explicit back, so faces with
        // equal art but different sides hash apart.
        this.hash = ((Arrays.hashCode(this.palette) * 31 + Arrays.hashCode(this.pixels)) * 31 + flags()) * 31
                + (explicitBack == null ? 0 : explicitBack.hashCode());
    }

    public int[] palette() {return palette.clone();}
    public byte[] pixels() {return pixels.clone();}
    public boolean watermark() {return watermark;}
    public boolean doubleSided() {return doubleSided;}
    public TicketFace front() {return front;}
    public TicketFace back() {return back == null ? BLANK : back;}

    public TicketFace withBack(TicketFace artwork) {
        // Only the front of the given artwork is kept, so a back never carries its own back or
        // duplex flag; a blank back collapses the result to this face's single-sided front.
        TicketFace reverse = artwork.front();
        return reverse.equals(BLANK) ? front : new TicketFace(palette, pixels, watermark, false, reverse);
    }

    public boolean matchesArtwork(int[] colors, byte[] artwork, boolean watermarked) {
        return watermark == watermarked && Arrays.equals(palette, colors) && Arrays.equals(pixels, artwork);
    }

    private int flags() {return (watermark ? 1 : 0) | (doubleSided ? 2 : 0) | (explicitBack != null ? 4 : 0);}

    /**
     * Out-of-range coordinates read as index 0. Even pixel numbers sit in the high nibble: for
     * (3,0) pixel 3 is odd, so it is the low nibble of byte 1.
     */
    public int indexAt(int x, int y) {
        if (x < 0 || x >= WIDTH || y < 0 || y >= HEIGHT) return 0;
        int pixel = y * WIDTH + x;
        return pixels[pixel >>> 1] >>> ((pixel & 1) == 0 ? 4 : 0) & 0x0f;
    }

    /**
     * Index 0 counts as transparent and yields 0 whatever palette[0] holds.
     */
    public int argbAt(int x, int y) {int index = indexAt(x, y); return index == 0 ? 0 : palette[index];}
    public boolean hasInk() {return hasInk;}
    /**
     * The cached hash and flags are compared first as a cheap reject before the array and
     * back-face comparisons.
     */
    @Override public boolean equals(Object other) {return this == other || other instanceof TicketFace face && hash == face.hash && flags() == face.flags()
            && Arrays.equals(palette, face.palette) && Arrays.equals(pixels, face.pixels)
            && Objects.equals(explicitBack, face.explicitBack);}
    @Override public int hashCode() {return hash;}

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("palette", palette.clone());
        tag.putByteArray("pixels", pixels.clone());
        tag.putBoolean("watermark", watermark);
        // Optional keys are written only when set, which matches the key count of 3 or 4 that
        // fromTag demands.
        if (doubleSided) tag.putBoolean("double_sided", true);
        if (explicitBack != null) tag.put("back", explicitBack.toTag());
        return tag;
    }

    public static TicketFace fromTag(CompoundTag tag) {return fromTag(tag, true);}

    private static TicketFace fromTag(CompoundTag tag, boolean allowBack) {
        boolean hasDuplex = tag.contains("double_sided");
        boolean hasBack = tag.contains("back");
        // The exact key count rejects extra keys: three for a plain face, four when double_sided
        // or back is present, so both together (five keys) fail. A nested back may have neither,
        // and the flag bytes must be exactly 0 or 1.
        boolean valid = tag.size() == (!hasDuplex && !hasBack ? 3 : 4)
                && (allowBack || !hasDuplex && !hasBack)
                && (!hasBack || tag.contains("back", Tag.TAG_COMPOUND))
                && (!hasDuplex || tag.contains("double_sided", Tag.TAG_BYTE)
                && tag.getByte("double_sided") == 1)
                && tag.contains("palette", Tag.TAG_INT_ARRAY) && tag.contains("pixels", Tag.TAG_BYTE_ARRAY)
                && tag.contains("watermark", Tag.TAG_BYTE)
                && (tag.getByte("watermark") == 0 || tag.getByte("watermark") == 1);
        if (!valid) throw new IllegalArgumentException("Invalid ticket face");
        TicketFace face = fromSerializedPixels(tag.getIntArray("palette"), tag.getByteArray("pixels"),
                tag.getBoolean("watermark"), hasDuplex);
        // The back is read with allowBack false, which limits nesting to one level.
        if (hasBack) face = face.withBack(fromTag(tag.getCompound("back"), false));
        return face;
    }

    /// True when the stored face still uses the old half-resolution raster.
    static boolean isOldResolution(CompoundTag face) {return face.getByteArray("pixels").length == OLD_PIXEL_BYTES;}

    private static TicketFace fromSerializedPixels(
            int[] palette,
            byte[] pixels,
            boolean watermark,
            boolean doubleSided
    ) {
        // Any length other than the old 256 bytes goes straight to the constructor, which rejects
        // wrong sizes.
        if (pixels.length != OLD_PIXEL_BYTES) return new TicketFace(palette, pixels, watermark, doubleSided);
        // Each old pixel becomes a 2x2 block: one full byte on two consecutive rows.
        byte[] enlarged = new byte[PIXEL_BYTES];
        for (int y = 0; y < OLD_HEIGHT; y++) for (int x = 0; x < OLD_WIDTH; x++) {
            int oldPixel = y * OLD_WIDTH + x;
            int color = pixels[oldPixel >>> 1] >>> ((oldPixel & 1) == 0 ? 4 : 0) & 0x0f;
            byte pair = (byte) (color | color << 4);
            // Old pixel (x, y) covers new pixels 2x and 2x+1 on rows 2y and 2y+1. Each new row is
            // 32 bytes, so the first row's byte is y*64+x and the second row's byte is 32 later.
            // For example, old (3,1) fills bytes 67 and 99.
            enlarged[y * WIDTH + x + WIDTH / 2] = pair;
            enlarged[y * WIDTH + x] = pair;
        }
        return new TicketFace(palette, enlarged, watermark, doubleSided);
    }

    /// Writes the palette, packed pixels and flags, followed by the explicit back face when present.
    public void write(FriendlyByteBuf buf) {
        for (int color : palette) buf.writeInt(color);
        buf.writeBytes(pixels);
        // Flag bits are 1 for watermark, 2 for double-sided and 4 for an explicit back; the back
        // face follows immediately, so read must consume them in this order.
        buf.writeByte(flags());
        if (explicitBack != null) explicitBack.write(buf);
    }

    public static TicketFace read(FriendlyByteBuf buf) {return read(buf, true);}

    private static TicketFace read(FriendlyByteBuf buf, boolean allowBack) {
        int[] palette = new int[COLORS];
        for (int i = 0; i < palette.length; i++) palette[i] = buf.readInt();
        // Always reads a full 1024-byte raster, because the buffer format has no old-resolution
        // path.
        byte[] pixels = new byte[PIXEL_BYTES];
        buf.readBytes(pixels);
        int flags = buf.readUnsignedByte();
        // At the top level at most 5 is allowed, so 6 and 7 (double-sided plus back) are refused;
        // a nested back may carry only the watermark bit.
        if (flags > (allowBack ? 5 : 1)) throw new IllegalArgumentException("Invalid ticket print flags");
        TicketFace face = new TicketFace(palette, pixels, (flags & 1) != 0, (flags & 2) != 0);
        return (flags & 4) == 0 ? face : face.withBack(read(buf, false));
    }

    /// `format_version`, dimensions, palette, paper index, watermark, encoding, and hex pixels are all
    /// mandatory.
    public static TicketFace fromJson(String source) {
        // Null or overlong input fails before parsing. Any runtime failure from Gson or from the
        // checks below is rethrown as IllegalArgumentException.
        if (source == null || source.length() > MAX_TEMPLATE_LENGTH) throw new IllegalArgumentException("Invalid ticket template length");
        try {
            return fromJson(JsonParser.parseString(source).getAsJsonObject(), true);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid ticket template", exception);
        }
    }

    private static TicketFace fromJson(JsonObject json, boolean allowBack) {
        JsonArray size = json.getAsJsonArray("size");
        JsonArray colors = json.getAsJsonArray("palette");
        // Missing keys or wrong JSON types throw from Gson's accessors and get wrapped by the
        // public fromJson. Back and double_sided are mutually exclusive, and a nested back may
        // have neither.
        if (json.get("format_version").getAsInt() != 1 || size.size() != 2 || colors.size() != COLORS
                || json.get("paper_index").getAsInt() != 0 || !ENCODING.equals(json.get("encoding").getAsString())
                || !json.getAsJsonPrimitive("watermark").isBoolean()
                || !allowBack && (json.has("back") || json.has("double_sided"))
                || json.has("back") && json.has("double_sided")
                || json.has("double_sided") && !json.getAsJsonPrimitive("double_sided").isBoolean())
            throw new IllegalArgumentException("Unsupported ticket template");
        int width = size.get(0).getAsInt(), height = size.get(1).getAsInt();
        int bytes;
        if (width == WIDTH && height == HEIGHT) bytes = PIXEL_BYTES;
        else if (width == OLD_WIDTH && height == OLD_HEIGHT) bytes = OLD_PIXEL_BYTES;
        else throw new IllegalArgumentException("Invalid ticket template dimensions");
        String encoded = json.get("pixels").getAsString();
        // Two hex digits per byte: 2048 characters at 64x32, 512 at 32x16.
        if (encoded.length() != bytes * 2) throw new IllegalArgumentException("Invalid ticket pixels");
        int[] p = new int[COLORS];
        for (int i = 0; i < p.length; i++) {
            String color = colors.get(i).getAsString();
            // Only the #rrggbb form is accepted; alpha is added here and again by the constructor.
            if (color.length() != 7 || color.charAt(0) != '#') throw new IllegalArgumentException("Invalid ticket color");
            p[i] = 0xff000000 | HexFormat.fromHexDigits(color.substring(1));
        }
        TicketFace face = fromSerializedPixels(p, HexFormat.of().parseHex(encoded),
                json.get("watermark").getAsBoolean(), json.has("double_sided") && json.get("double_sided").getAsBoolean());
        if (json.has("back")) face = face.withBack(fromJson(json.getAsJsonObject("back"), false));
        return face;
    }

    public String toJson() {return json().toString();}

    private JsonObject json() {
        JsonObject json = new JsonObject();
        JsonArray size = new JsonArray();
        // Always writes the full size, since every instance holds a 64x32 raster after upscaling.
        size.add(WIDTH);
        size.add(HEIGHT);
        JsonArray colors = new JsonArray();
        // Alpha is dropped so that the output matches the #rrggbb form fromJson requires.
        for (int color : palette) colors.add(String.format(Locale.ROOT, "#%06x", color & 0xffffff));
        json.addProperty("format_version", 1);
        json.add("size", size);
        json.add("palette", colors);
        json.addProperty("paper_index", 0);
        json.addProperty("watermark", watermark);
        if (doubleSided) json.addProperty("double_sided", true);
        json.addProperty("encoding", ENCODING);
        json.addProperty("pixels", HexFormat.of().formatHex(pixels));
        if (explicitBack != null) json.add("back", explicitBack.json());
        return json;
    }
}
