package com.daltedex.bridge.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Per-slot screen-color overrides for one display target. <strong>A slot is either pinned (it keeps this RGB) or inherited (it is
 * derived from the base colors).</strong> An unset slot is inherited.
 *
 * <p>The base colors are not slots here; they are carried alongside the overrides as a {@link Base}. Resolving a slot first resolves the
 * inherited bases, which fall back to the legacy palettes when a base is inherited itself. Both layers are pure functions of their
 * inputs.</p>
 */
public final class BridgeScreenColors {

    /** The most slots a screen can override. */
    public static final int MAX_SLOTS = BridgeScreenColorSlot.values().length;

    /** Fixed colors for the hostile and entity slots, independent of the base colors. */
    public static final int HOSTILE_DEFAULT = -1876915;
    public static final int ENTITY_DEFAULT = -8136728;

    private BridgeScreenColors() {
    }

    /**
     * The slots a screen of this appearance reads, in editor order. A {@code null} or unknown appearance gets the common set.
     */
    public static List<BridgeScreenColorSlot> relevantSlots(String appearance) {
        // The horizontal bar appearance reads the same slots as the plain bar.
        String mode = "bar_horizontal".equals(appearance) ? "bar" : appearance;
        return switch (mode == null ? "default" : mode) {
            case "map" -> List.of(BridgeScreenColorSlot.CONTROL, BridgeScreenColorSlot.BACKGROUND, BridgeScreenColorSlot.EDGE,
                BridgeScreenColorSlot.DEEP_PANEL, BridgeScreenColorSlot.CRT_PANEL, BridgeScreenColorSlot.TEXT_PALE,
                BridgeScreenColorSlot.TEXT_VALUE, BridgeScreenColorSlot.MAP_SAVED, BridgeScreenColorSlot.HOSTILE, BridgeScreenColorSlot.ENTITY,
                BridgeScreenColorSlot.MAP_TARGET, BridgeScreenColorSlot.MAP_PATH, BridgeScreenColorSlot.MAP_SELF, BridgeScreenColorSlot.MUTED,
                BridgeScreenColorSlot.BUTTON);
            case "dialogue" -> List.of(BridgeScreenColorSlot.CONTROL, BridgeScreenColorSlot.BACKGROUND, BridgeScreenColorSlot.OTHER, BridgeScreenColorSlot.EDGE,
                BridgeScreenColorSlot.DEEP_PANEL, BridgeScreenColorSlot.CRT_PANEL, BridgeScreenColorSlot.TEXT_PALE, BridgeScreenColorSlot.TEXT_VALUE,
                BridgeScreenColorSlot.MUTED, BridgeScreenColorSlot.BUTTON);
            case "bar", "gauge" -> List.of(BridgeScreenColorSlot.CONTROL, BridgeScreenColorSlot.BACKGROUND, BridgeScreenColorSlot.EDGE,
                BridgeScreenColorSlot.DEEP_PANEL, BridgeScreenColorSlot.CRT_PANEL, BridgeScreenColorSlot.GRAPH_BACK,
                BridgeScreenColorSlot.GRAPH_FILL, BridgeScreenColorSlot.TEXT_PALE, BridgeScreenColorSlot.TEXT_VALUE,
                BridgeScreenColorSlot.MUTED, BridgeScreenColorSlot.BUTTON);
            case "switch" -> List.of(BridgeScreenColorSlot.CONTROL, BridgeScreenColorSlot.BACKGROUND, BridgeScreenColorSlot.EDGE,
                BridgeScreenColorSlot.DEEP_PANEL, BridgeScreenColorSlot.CRT_PANEL, BridgeScreenColorSlot.TEXT_PALE,
                BridgeScreenColorSlot.TEXT_VALUE, BridgeScreenColorSlot.SWITCH_ON, BridgeScreenColorSlot.SWITCH_OFF,
                BridgeScreenColorSlot.MUTED, BridgeScreenColorSlot.BUTTON);
            default -> List.of(BridgeScreenColorSlot.CONTROL, BridgeScreenColorSlot.BACKGROUND, BridgeScreenColorSlot.EDGE,
                BridgeScreenColorSlot.DEEP_PANEL, BridgeScreenColorSlot.CRT_PANEL, BridgeScreenColorSlot.TEXT_PALE,
                BridgeScreenColorSlot.TEXT_VALUE, BridgeScreenColorSlot.ACTIVE, BridgeScreenColorSlot.INACTIVE,
                BridgeScreenColorSlot.MUTED, BridgeScreenColorSlot.OTHER, BridgeScreenColorSlot.BUTTON);
        };
    }

    /**
     * Clamps a preset index to the four known palettes (0 to 3).
     */
    public static int clampPalette(int palette) {
        // For example, -2 becomes 0 and 7 becomes 3.
        return Math.max(0, Math.min(3, palette));
    }

    /**
     * Resolves one slot to its final ARGB color. A pinned slot is returned as its 24-bit RGB made opaque; otherwise the color is derived
     * from the base colors, and the base color slots themselves return their inherited value.
     */
    public static int resolve(BridgeScreenColorSlot slot, Base base, Map<BridgeScreenColorSlot, Integer> overrides) {
        // A null map means no overrides, so every slot inherits.
        Integer pinned = overrides == null ? null : overrides.get(slot);
        if (pinned != null) {
            // The stored value is masked to 24 bits first, so any alpha in an override is dropped
            // and the result is always opaque.
            return BridgeDisplayColors.argb(pinned.intValue() & 0xFFFFFF);
        }
        return defaultColor(slot, base);
    }

    /**
     * The inherited value of a slot: what it resolves to when it is not pinned.
     */
    public static int defaultColor(BridgeScreenColorSlot slot, Base base) {
        // The three bases are resolved up front on every call, even for the fixed hostile and
        // entity slots, so this stays cheap only while resolve does no more than pick between two
        // ints.
        int control = argb(BridgeDisplayColors.resolve(base.control(), BridgeDisplayColors.legacyControlRgb(base.controlPalette())));
        int background = argb(BridgeDisplayColors.resolve(base.background(), BridgeDisplayColors.legacyBackgroundRgb(base.backgroundPalette())));
        // The other color has no legacy palette row and falls back to plain white.
        int other = argb(BridgeDisplayColors.resolve(base.other(), 0xFFFFFF));
        // A base color counts as owned only when it is non-negative; a negative value means
        // inherited, and the derived slots then read the legacy palette row instead of shading the
        // owned color.
        boolean controlOwned = base.control() >= 0;
        boolean backgroundOwned = base.background() >= 0;
        boolean otherOwned = base.other() >= 0;
        int controlPalette = base.controlPalette();
        int backgroundPalette = base.backgroundPalette();
        return switch (slot) {
            case CONTROL -> control;
            case BACKGROUND -> background;
            case OTHER -> other;
            case BUTTON -> other;
            case EDGE -> controlOwned ? argb(BridgeDisplayColors.darker(control, 0.62D)) : legacyControlValue(controlPalette, 0);
            case DEEP_PANEL -> backgroundOwned ? argb(BridgeDisplayColors.darker(background, 0.45D)) : legacyBackgroundValue(backgroundPalette, 0);
            case CRT_PANEL -> backgroundOwned ? background : legacyBackgroundValue(backgroundPalette, 1);
            case TEXT_PALE -> controlOwned ? argb(BridgeDisplayColors.lighter(control, 0.65D)) : legacyControlValue(controlPalette, 3);
            // The value text prefers an owned other color, then a lightened owned control color,
            // and only then the palette entry.
            case TEXT_VALUE -> otherOwned
                ? other
                : controlOwned ? argb(BridgeDisplayColors.lighter(control, 0.32D)) : legacyControlValue(controlPalette, 4);
            case ACTIVE -> controlOwned ? argb(control) : legacyControlValue(controlPalette, 5);
            case INACTIVE -> controlOwned ? argb(BridgeDisplayColors.mix(control, 0x777777, 0.55D)) : legacyControlValue(controlPalette, 6);
            case MUTED -> controlOwned ? argb(BridgeDisplayColors.darker(control, 0.58D)) : legacyControlValue(controlPalette, 7);
            case GRAPH_BACK -> controlOwned ? argb(BridgeDisplayColors.darker(control, 0.48D)) : legacyControlValue(controlPalette, 8);
            case GRAPH_FILL -> controlOwned ? argb(BridgeDisplayColors.lighter(control, 0.30D)) : legacyControlValue(controlPalette, 9);
            case SWITCH_ON -> controlOwned ? argb(BridgeDisplayColors.darker(control, 0.20D)) : legacyControlValue(controlPalette, 10);
            case SWITCH_OFF -> controlOwned ? argb(BridgeDisplayColors.darker(control, 0.65D)) : legacyControlValue(controlPalette, 11);
            case MAP_SAVED -> controlOwned ? argb(BridgeDisplayColors.lighter(control, 0.15D)) : legacyControlValue(controlPalette, 12);
            // Hostile and entity ignore the base and palette entirely; only a pinned override
            // changes them.
            case HOSTILE -> HOSTILE_DEFAULT;
            case ENTITY -> ENTITY_DEFAULT;
            // Map target and map path repeat the active and graph fill rules, so changing one of
            // those rules without these leaves the map out of step.
            case MAP_TARGET -> controlOwned ? argb(control) : legacyControlValue(controlPalette, 5);
            case MAP_PATH -> controlOwned ? argb(BridgeDisplayColors.lighter(control, 0.30D)) : legacyControlValue(controlPalette, 9);
            case MAP_SELF -> ENTITY_DEFAULT;
        };
    }

    private static int argb(int rgb) {
        return BridgeDisplayColors.argb(rgb);
    }

    private static final int[][] LEGACY_PALETTES = new int[][]{
        {-15265779, -14345452, -13614536, -1841457, -3615302, -6564467, -7761532, -11313065, -11309733, -3747144, -8416664, -12759229, -2972578, -1},
        {-15330803, -14016746, -11914464, -8018, -997241, -19641, -4941968, -9086404, -8430278, -11382, -4031950, -10928086, -1529526, -1},
        {-15722464, -15455438, -14464435, -3673878, -5710635, -9183036, -8873317, -12425622, -12161168, -5642540, -11691130, -13741227, -997538, -1},
        {-14609647, -13492965, -11257804, -1123625, -2048327, -942187, -5729395, -8691624, -7905446, -1130826, -4884891, -10469318, -1918882, -1}
    };

    /**
     * Palette entries by index: 0 edge, 1 deep panel, 2 CRT panel, 3 pale, 4 value, 5 active, 6 inactive, 7 muted, 8 graph back,
     * 9 graph fill, 10 switch on, 11 switch off, 12 map saved, 13 base other.
     */
    private static int legacyControlValue(int palette, int index) {
        // The palette index is masked to 0..3, so an unclamped index wraps instead of throwing;
        // the entry index is not checked and must stay within 0..13.
        return LEGACY_PALETTES[palette & 3][index];
    }

    private static int legacyBackgroundValue(int palette, int depthIndex) {
        // Background depth 0 reads entry 1 (deep panel) and depth 1 reads entry 2 (CRT panel), so
        // background shades share rows with the control entries.
        return LEGACY_PALETTES[palette & 3][1 + depthIndex];
    }

    /** Drops null entries and values that count as inherited, and masks the rest to 24-bit RGB. */
    public static Map<BridgeScreenColorSlot, Integer> sanitize(Map<BridgeScreenColorSlot, Integer> overrides) {
        if (overrides == null || overrides.isEmpty()) {
            return Map.of();
        }
        Map<BridgeScreenColorSlot, Integer> result = new LinkedHashMap<>();
        for (var entry : overrides.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            // Values that count as inherited come back negative and are skipped, so a slot pinned
            // to inherited is stored as unset rather than kept.
            int rgb = BridgeDisplayColors.requireRgbOrInherited(entry.getValue());
            if (rgb < 0) {
                continue;
            }
            result.put(entry.getKey(), rgb & 0xFFFFFF);
        }
        // The result is unmodifiable, and an empty result is returned as an empty map.
        return Map.copyOf(result);
    }

    /**
     * Encodes the map as a list of slot id and RGB entries. An empty map writes an empty tag.
     */
    public static CompoundTag save(Map<BridgeScreenColorSlot, Integer> overrides) {
        CompoundTag tag = new CompoundTag();
        if (overrides == null || overrides.isEmpty()) {
            return tag;
        }
        ListTag encoded = new ListTag();
        // Null slots or values are skipped, so the list can be shorter than the map.
        overrides.forEach((slot, rgb) -> {
            if (slot == null || rgb == null) {
                return;
            }
            CompoundTag entry = new CompoundTag();
            entry.putString("slot", slot.id());
            entry.putInt("rgb", rgb & 0xFFFFFF);
            encoded.add(entry);
        });
        tag.put("entries", encoded);
        return tag;
    }

    /** Decodes the map; missing or unreadable entries are skipped, and at most {@link #MAX_SLOTS} are read. */
    public static Map<BridgeScreenColorSlot, Integer> load(CompoundTag tag) {
        if (tag == null || !tag.contains("entries", Tag.TAG_LIST)) {
            return Map.of();
        }
        Map<BridgeScreenColorSlot, Integer> result = new LinkedHashMap<>();
        ListTag encoded = tag.getList("entries", Tag.TAG_COMPOUND);
        // The cap counts kept entries, not list positions, so skipped entries do not use up the
        // limit. Repeating a slot overwrites it without growing the map.
        for (int index = 0; index < encoded.size() && result.size() < MAX_SLOTS; index++) {
            CompoundTag entry = encoded.getCompound(index);
            // An id that names no slot gives null and the entry is skipped.
            BridgeScreenColorSlot slot = BridgeScreenColorSlot.byId(entry.getString("slot"));
            if (slot == null || !entry.contains("rgb", Tag.TAG_ANY_NUMERIC)) {
                continue;
            }
            // A value that counts as inherited leaves the slot unset.
            int rgb = BridgeDisplayColors.requireRgbOrInherited(entry.getInt("rgb"));
            if (rgb < 0) {
                continue;
            }
            result.put(slot, rgb);
        }
        // Unlike sanitize, the returned map can be modified.
        return result;
    }

    /** Writes the overrides under the "screen_colors" key. An empty map removes the key instead of storing an empty list. */
    public static void writeInto(CompoundTag tag, Map<BridgeScreenColorSlot, Integer> overrides) {
        // A null map is handled the same as an empty one, but the tag itself must not be null.
        if (overrides == null || overrides.isEmpty()) {
            tag.remove("screen_colors");
            return;
        }
        tag.put("screen_colors", save(overrides));
    }

    /**
     * The channel's base colors and palette indices, the sources that per-slot overrides fall back to.
     */
    public record Base(int control, int background, int other, int controlPalette, int backgroundPalette) {
        public Base {
            // Base colors go through the same inherited check as overrides, and palette indices
            // are clamped, so every Base that is built holds in-range values.
            control = BridgeDisplayColors.requireRgbOrInherited(control);
            background = BridgeDisplayColors.requireRgbOrInherited(background);
            other = BridgeDisplayColors.requireRgbOrInherited(other);
            controlPalette = clampPalette(controlPalette);
            backgroundPalette = clampPalette(backgroundPalette);
        }

        public static Base of(int control, int background, int other, int controlPalette, int backgroundPalette) {
            return new Base(control, background, other, controlPalette, backgroundPalette);
        }
    }
}
