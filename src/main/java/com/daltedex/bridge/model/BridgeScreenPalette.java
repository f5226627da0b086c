package com.daltedex.bridge.model;

import com.daltedex.bridge.BridgeBlockEntity;

import java.util.Map;

/**
 * The colors a screen paints with after its slot overrides are applied. {@link BridgeScreenColors} resolves the base colors into
 * per-slot values, and this record carries the (possibly overridden) result.
 */
public final class BridgeScreenPalette {
    /**
     * These defaults match palette row 0 of the legacy table in BridgeScreenColors; keep them in
     * step if either one changes.
     */
    public static final int EDGE = -15265779;
    public static final int DEEP_PANEL = -14345452;
    public static final int CRT_PANEL = -13614536;

    public static final int PALE = -1841457;
    public static final int VALUE = -3615302;
    public static final int MUTED = -11313065;

    public static final int ACTIVE = -6564467;
    public static final int INACTIVE = -7761532;

    public static final int GRAPH_BACK = -11309733;
    public static final int GRAPH_FILL = -3747144;

    public static final int SWITCH_ON = -8416664;
    public static final int SWITCH_OFF = -12759229;
    public static final int MAP_SAVED = -2972578;

    /**
     * Other and button are white, matching the inherited other color when the base leaves it
     * unset.
     */
    public static final int OTHER = -1;
    public static final int BUTTON = -1;
    public static final int HOSTILE = -1876915;
    public static final int ENTITY = -8136728;
    // Map target, path and self reuse the active, graph fill and entity colors.
    public static final int MAP_TARGET = ACTIVE;
    public static final int MAP_PATH = GRAPH_FILL;
    public static final int MAP_SELF = ENTITY;

    /**
     * Resolved colors for one draw.
     */
    public record Palette(int edge, int deepPanel, int crtPanel, int pale, int value, int active, int inactive, int muted, int graphBack,
        int graphFill, int switchOn, int switchOff, int mapSaved, int other, int button, int hostile, int entity, int mapTarget,
        int mapPath, int mapSelf) {
        /**
         * The constant colors, used when no view is available.
         */
        public static final Palette DEFAULT = new Palette(EDGE, DEEP_PANEL, CRT_PANEL, PALE, VALUE, ACTIVE, INACTIVE, MUTED, GRAPH_BACK,
            GRAPH_FILL, SWITCH_ON, SWITCH_OFF, MAP_SAVED, OTHER, BUTTON, HOSTILE, ENTITY, MAP_TARGET, MAP_PATH, MAP_SELF);
    }

    private BridgeScreenPalette() {
    }

    /** Resolves the palette a bound screen draws with: the channel's base colors with the screen's overrides applied over them. */
    public static Palette forView(BridgeBlockEntity.DisplayedChannelView view) {
        if (view == null) {
            return Palette.DEFAULT;
        }
        // The view's raw values are normalized by the Base constructor, so palette indices out of
        // range are clamped here.
        BridgeScreenColors.Base base = BridgeScreenColors.Base.of(view.controlColor(), view.backgroundColor(), view.otherColor(),
            view.controlPalette(), view.backgroundPalette());
        return from(base, view.screenColors());
    }

    /** Resolves a palette from explicit base colors and overrides; {@code null} overrides count as none. */
    public static Palette forDraft(BridgeScreenColors.Base base, Map<BridgeScreenColorSlot, Integer> overrides) {
        // A null override map is replaced by an empty one, so every slot resolves from the base.
        return from(base, overrides == null ? Map.of() : overrides);
    }

    private static Palette from(BridgeScreenColors.Base base, Map<BridgeScreenColorSlot, Integer> overrides) {
        // The arguments must follow the Palette record's component order; the slots are all ints,
        // so a swap still compiles but draws the wrong colors.
        return new Palette(BridgeScreenColors.resolve(BridgeScreenColorSlot.EDGE, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.DEEP_PANEL, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.CRT_PANEL, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.TEXT_PALE, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.TEXT_VALUE, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.ACTIVE, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.INACTIVE, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.MUTED, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.GRAPH_BACK, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.GRAPH_FILL, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.SWITCH_ON, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.SWITCH_OFF, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.MAP_SAVED, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.OTHER, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.BUTTON, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.HOSTILE, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.ENTITY, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.MAP_TARGET, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.MAP_PATH, base, overrides),
            BridgeScreenColors.resolve(BridgeScreenColorSlot.MAP_SELF, base, overrides));
    }
}
