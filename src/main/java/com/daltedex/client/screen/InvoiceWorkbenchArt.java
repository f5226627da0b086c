/*
 * Loads the ticket workbench's art description from JSON classpath resources into unmodifiable,
 * typed maps and rectangles, then draws regions of those textures through GuiGraphics. The
 * constructor reads layout.json once and decodes each named section with a Decoder. The static
 * PRESETS map is read from presets.json when the class initializes. The paper and tool rail
 * rectangles are derived after the textures are decoded, because the paper takes its size from the
 * "paper" texture. Every drawing helper looks up a texture and a source rectangle by key and ends
 * in the single private blit, while canPaint and paperInset trim the paper's cut corners.
 */
package com.daltedex.client.screen;

import com.daltedex.ticket.TicketFace;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Typed binding for the ticket workbench art: textures and layout geometry loaded from the
 * workbench's JSON resources.
 */
public final class InvoiceWorkbenchArt {

    /**
     * The leading slash makes getResourceAsStream resolve the path from the classpath root rather
     * than relative to this class's package; load appends each file name.
     */
    private static final String RESOURCE = "/assets/create_afn/gui/ticket_workbench/";

    /**
     * Each texture holds its resource location and full pixel size; blit passes that size so
     * source rectangles are read in texels, and a size that disagrees with the image skews every
     * sprite.
     */
    final Map<String, Texture> textures;

    final Map<String, Box> panels;
    final Map<String, Box> views;
    /** Backing rectangles keyed by view; "full" is the complete backing texture. */
    final Map<String, Box> backings;
    /**
     * Close-button rectangles keyed by view, read from overlay.close.byView.
     */
    final Map<String, Box> close;
    /**
     * Source rectangles inside the "widgets" texture, used by sprite.
     */
    final Map<String, Box> sprites;
    final Map<String, SlotArt> slots;
    final Map<String, Button> buttons;
    final Map<String, Field> fields;
    final Map<String, Label> labels;

    /** Ticket face templates read from presets.json. */
    public static final Map<String, TicketFace> PRESETS = section(load("presets.json"), "templates",
            element -> TicketFace.fromJson(element.toString()));

    final Box canvas;
    /** The paper rectangle: the canvas paper offset with the paper texture's size. */
    final Box paper;
    /** Tool column beside the paper, spanning the paper's height. */
    final Box toolRail;
    final Box toolViewport;
    final Box[] swatches;
    final MoldConversion mold;

    InvoiceWorkbenchArt() {
        final var layout = load("layout.json");
        // Each entry has the shape {"id": "...", "size": [w, h]}, and its id is parsed with
        // ResourceLocation.parse.
        textures = section(layout, "textures", new Decoder<>() {
            @Override public Texture decode(final JsonElement element) {
                final var object = element.getAsJsonObject();
                final var size = object.getAsJsonArray("size");
                return new Texture(ResourceLocation.parse(
                        object.get("id").getAsString()), size.get(0).getAsInt(), size.get(1).getAsInt());
            }
        });
        panels = section(layout, "panels", new Decoder<>() {
            @Override public Box decode(final JsonElement element) { return Box.from(element); }
        });
        views = section(layout, "views", new Decoder<>() {
            @Override public Box decode(final JsonElement element) { return Box.from(element); }
        });
        backings = section(layout, "backingViews", new Decoder<>() {
            @Override public Box decode(final JsonElement element) { return Box.from(element); }
        });
        final var overlay = layout.getAsJsonObject("overlay");
        close = section(overlay.getAsJsonObject("close"), "byView", new Decoder<>() {
            @Override public Box decode(final JsonElement element) { return Box.from(element); }
        });
        sprites = section(layout, "sprites", new Decoder<>() {
            @Override public Box decode(final JsonElement element) { return Box.from(element); }
        });
        slots = section(layout, "slots", new Decoder<>() {
            @Override public SlotArt decode(final JsonElement element) {
                final var object = element.getAsJsonObject();
                return new SlotArt(Box.from(object.get("rect")), object.get("sprite").getAsString());
            }
        });
        buttons = section(layout, "buttons", new Decoder<>() {
            @Override public Button decode(final JsonElement element) {
                final var o = element.getAsJsonObject();
                // Only "icon" is optional and defaults to an empty string; a missing required key
                // makes get return null, and the following getAs call throws, aborting
                // construction.
                return new Button(Box.from(o.get("rect")), o.get("style").getAsString(),
                        o.has("icon") ? o.get("icon").getAsString() : "", o.get("iconSize").getAsInt(), o.get("translation").getAsString(),
                        o.get("withText").getAsBoolean());
            }
        });
        fields = section(layout, "fields", new Decoder<>() {
            @Override public Field decode(final JsonElement element) {
                final var object = element.getAsJsonObject();
                return new Field(Box.from(object.get("rect")), Box.from(object.get("textRect")));
            }
        });
        labels = section(layout, "labels", new Decoder<>() {
            @Override public Label decode(final JsonElement element) {
                final var object = element.getAsJsonObject();
                // The alignment name is upper-cased with Locale.ROOT, so "center" maps to CENTER;
                // an unknown name makes valueOf throw IllegalArgumentException.
                return new Label(Box.from(object.get("rect")), object.get("translation").getAsString(),
                        Alignment.valueOf(object.get("align").getAsString().toUpperCase(java.util.Locale.ROOT)), rgb(object.get("color")));
            }
        });

        final var canvasObject = layout.getAsJsonObject("canvas");
        canvas = Box.from(canvasObject.get("rect"));
        final var paperOffset = canvasObject.getAsJsonArray("paperOffset");
        // A missing "paper" texture makes the width() call below throw a NullPointerException.
        final var paperTexture = textures.get("paper");
        // For example, paperOffset [20, 30] with a 100×80 paper texture gives Box(20, 30, 100,
        // 80).
        paper = new Box(paperOffset.get(0).getAsInt(), paperOffset.get(1).getAsInt(),
                paperTexture.width(), paperTexture.height());
        // Fixed x of 16 and width of 37 match the strips that platen copies over the rail's top.
        toolRail = new Box(16, paper.y(), 37, paper.height());
        toolViewport = Box.from(canvasObject.get("toolViewport"));
        swatches = new Box[16];
        // Reads exactly the keys "0" through "15"; if one is missing, Box.from receives null and
        // throws.
        for (int i = 0; i < swatches.length; i++) swatches[i] = Box.from(layout.getAsJsonObject("swatches").get(Integer.toString(i)));
        final var moldObject = layout.getAsJsonObject("moldConversion");
        final var buttonObject = moldObject.getAsJsonObject("button");
        final var toggles = moldObject.getAsJsonObject("pageToggle");
        // The page-toggle keys "editor" and "press" fill editorToggle and moldToggle.
        mold = new MoldConversion(Box.from(buttonObject.get("rect")), buttonObject.get("translation").getAsString(),
                section(buttonObject, "states", new Decoder<>() {
                    @Override public Box decode(final JsonElement element) { return Box.from(element); }
                }), Box.from(moldObject.get("status")),
                Box.from(moldObject.get("progress")),
                Box.from(moldObject.get("emptyDieIcon")),
                Box.from(toggles.get("editor")), Box.from(toggles.get("press")));
    }

    /** Returns whether a point lies on the paper, excluding its cut-off corners. */
    boolean canPaint(final double x, final double y) {
        // Rejecting points outside the rectangle first means paperInset only ever sees rows that
        // lie inside the paper.
        if (!paper.contains(x, y)) return false;
        final int inset = paperInset((int) Math.floor(y));
        // On the top row the inset is 3, so x must lie in [paper.x + 3, paper.right - 3).
        return x >= paper.x() + inset && x < paper.right() - inset;
    }

    /** Returns the horizontal inset of the paper edge on the given row. */
    int paperInset(final int y) {
        // The switch takes the row's distance to the nearer edge; bottom() - 1 is the last row.
        // With y = 30 and height 80: row 30 gives 0 and inset 3, rows 31–32 give 1, row 108 gives
        // min(78, 1) = 1, and row 109 gives 0.
        return switch (Math.min(y - paper.y(), paper.bottom() - 1 - y)) {
            case 0 -> 3;
            case 1, 2 -> 1;
            default -> 0;
        };
    }

    /**
     * Stretches the whole texture into b.
     */
    void texture(final net.minecraft.client.gui.GuiGraphics g, final String key, final Box b) {
        final var t = textures.get(key);
        blit(g, t, b, new Box(0, 0, t.width, t.height));
    }

    /** Paints the platen panel, then copies platen strips over the top of the tool rail. */
    void platen(final net.minecraft.client.gui.GuiGraphics g) {
        texture(g, "platen", panels.get("platen"));
        final var texture = textures.get("platen");
        // Texels at rows 14–17 are redrawn at screen y 18, on top of the panel painted just
        // before.
        blit(g, texture, new Box(16, 18, 37, 4), new Box(16, 14, 37, 4));
        // The first 8 rows of the tool rail are then covered with texels from rows 18–25.
        blit(g, texture, new Box(toolRail.x(), toolRail.y(), toolRail.width(), 8), new Box(16, 18, 37, 8));
    }

    void sprite(final net.minecraft.client.gui.GuiGraphics g, final String key, final Box dest) {
        // An unknown key yields a null source rectangle, and blit throws.
        blit(g, textures.get("widgets"), dest, sprites.get(key));
    }

    void moldSprite(final net.minecraft.client.gui.GuiGraphics g, final Box dest, final Box source) {
        blit(g, textures.get("mold_widgets"), dest, source);
    }

    void gaugeSprite(final net.minecraft.client.gui.GuiGraphics g, final Box dest, final int u, final int v) {
        // The source is the same size as dest, so the gauge is drawn unscaled from (u, v).
        blit(g, textures.get("travel_gauge"), dest, new Box(u, v, dest.width(), dest.height()));
    }

    /**
     * Draws the backing for a view. Narrower views reuse the full backing's two 8-pixel end caps
     * and take their middle from the matching part of the full texture.
     */
    void backing(final net.minecraft.client.gui.GuiGraphics g, final String presentation) {
        final var target = backings.get(presentation);
        final var full = backings.get("full");
        // The "full" view is drawn whole, without being split into caps.
        if (presentation.equals("full")) {
            texture(g, "backing", target);
            return;
        }
        final var texture = textures.get("backing");
        final int cap = 8;
        // A target 100 wide gives a middle of 84.
        final int middle = target.width() - cap * 2;
        blit(g, texture, new Box(target.x(), target.y(), cap, target.height()),
                new Box(0, 0, cap, target.height()));
        blit(g, texture, new Box(target.x() + cap, target.y(), middle, target.height()),
                new Box(target.x() - full.x() + cap, 0, middle, target.height()));
        blit(g, texture, new Box(target.right() - cap, target.y(), cap, target.height()),
                new Box(full.width() - cap, 0, cap, target.height()));
    }

    /** Draws the source region of the texture into the destination rectangle. */
    private static void blit(final net.minecraft.client.gui.GuiGraphics g, final Texture t,
            final Box dest, final Box s) {
        // Scales the source region into dest; the texture size turns the source coordinates into
        // UVs.
        g.blit(t.id(), dest.x(), dest.y(), dest.width(), dest.height(), s.x(), s.y(), s.width(),
                s.height(), t.width(), t.height());
    }

    private static JsonObject load(final String name) {
        // A missing resource fails with the file name as its message, and try-with-resources
        // closes both the reader and the stream.
        try (var in = Objects.requireNonNull(InvoiceWorkbenchArt.class.getResourceAsStream(RESOURCE + name), name);
             var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (final IOException ex) { throw new UncheckedIOException(ex); }
    }

    private static <T> Map<String, T> section(final JsonObject source, final String name,
            final Decoder<T> decoder) {
        final Map<String, T> result = new LinkedHashMap<>();
        // Keys are stored in JSON order through the LinkedHashMap; a missing section makes
        // getAsJsonObject return null and entrySet throw.
        source.getAsJsonObject(name).entrySet().forEach(entry -> result.put(entry.getKey(),
                decoder.decode(entry.getValue())));
        return Collections.unmodifiableMap(result);
    }

    private static int rgb(final JsonElement value) {
        // Drops the first character and parses the rest as hex, then ORs in opaque alpha, so
        // "#FF8800" becomes 0xFFFF8800.
        return 0xff000000 | Integer.parseInt(value.getAsString().substring(1), 16);
    }

    @FunctionalInterface private interface Decoder<T> { T decode(JsonElement value); }

    /** Left-top rectangle in GUI coordinates. */
    record Box(int x, int y, int width, int height) {
        /**
         * Expects the array [x, y, width, height].
         */
        static Box from(final JsonElement value) {
            final var a = value.getAsJsonArray();
            return new Box(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(),
                    a.get(3).getAsInt());
        }
        int right() { return x + width; }
        int bottom() { return y + height; }
        Box atX(final int value) { return new Box(value, y, width, height); }
        Box atY(final int value) { return new Box(x, value, width, height); }
        Box withWidth(final int value) { return new Box(x, y, value, height); }
        /**
         * The range is half-open, so right() and bottom() themselves are outside.
         */
        boolean contains(final double px, final double py) {
            return px >= x && px < right() && py >= y && py < bottom();
        }
    }

    record Texture(net.minecraft.resources.ResourceLocation id, int width, int height) { }

    record SlotArt(Box box, String sprite) { }

    record Button(Box box, String style, String icon, int iconSize, String translation, boolean withText) { }

    record Field(Box box, Box text) { }

    record Label(Box box, String translation, Alignment alignment, int color) { }

    enum Alignment { LEFT, CENTER, RIGHT }

    record MoldConversion(Box button, String translation, Map<String, Box> states, Box status,
            Box progress, Box emptyDieIcon, Box editorToggle, Box moldToggle) { }
}
