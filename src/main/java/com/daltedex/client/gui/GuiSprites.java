/*
 * Builds every sprite handle the GUI uses once, at class initialization, by taking one Region from
 * a GuiAtlasLayout list by position and wrapping it in a GuiSprite. No lookup happens at draw
 * time: each constant is a fixed index, so its meaning rests entirely on the order of the list it
 * reads. Reordering or inserting entries in a layout list moves every later constant onto another
 * slice. An index past a list's end throws from List.get, and this class then fails to initialize.
 */
package com.daltedex.client.gui;

public final class GuiSprites {
    /**
     * Constants only; the private constructor stops instances.
     */
    private GuiSprites() {}

    /**
     * CONFIRM_PRESSED reads AUTH_DEVICES while CONFIRM reads COLOR_PICKER, so a sprite and its
     * pressed form need not share a layout or neighbouring indices.
     */
    public static final GuiSprite CONFIRM_PRESSED = new GuiSprite(GuiAtlasLayout.AUTH_DEVICES.get(1));

    /**
     * The BRIDGE_EDITOR entries used here run from 2 to 7 in one unbroken block, and each row
     * sprite is followed by its selected form.
     */
    public static final GuiSprite SCROLLBAR = new GuiSprite(GuiAtlasLayout.BRIDGE_EDITOR.get(2));
    public static final GuiSprite TEXT_BUTTON = new GuiSprite(GuiAtlasLayout.BRIDGE_EDITOR.get(3));
    public static final GuiSprite TEXT_BUTTON_PRESSED = new GuiSprite(GuiAtlasLayout.BRIDGE_EDITOR.get(4));
    public static final GuiSprite INPUT = new GuiSprite(GuiAtlasLayout.BRIDGE_EDITOR.get(5));
    public static final GuiSprite EDITOR_ROW = new GuiSprite(GuiAtlasLayout.BRIDGE_EDITOR.get(6));
    public static final GuiSprite EDITOR_ROW_SELECTED = new GuiSprite(GuiAtlasLayout.BRIDGE_EDITOR.get(7));

    /**
     * CANCEL and CANCEL_PRESSED sit at 4 and 7, so a pressed form cannot be found by adding one to
     * the normal index.
     */
    public static final GuiSprite CONFIRM = new GuiSprite(GuiAtlasLayout.COLOR_PICKER.get(2));
    public static final GuiSprite CANCEL = new GuiSprite(GuiAtlasLayout.COLOR_PICKER.get(4));
    public static final GuiSprite CANCEL_PRESSED = new GuiSprite(GuiAtlasLayout.COLOR_PICKER.get(7));

    /**
     * This is the largest group: its indices reach 36, so FREQUENCY_BOARD must hold at least 37
     * regions for this class to initialize.
     */
    public static final GuiSprite BROWN_INPUT = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(1));
    public static final GuiSprite RENAME = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(2));
    public static final GuiSprite CROSS_LAYER_OFF = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(4));
    public static final GuiSprite CROSS_LAYER_OFF_PRESSED = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(5));
    public static final GuiSprite CROSS_LAYER_ON = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(6));
    public static final GuiSprite CROSS_LAYER_ON_PRESSED = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(7));
    /**
     * DELETE is at 8, but DELETE_PRESSED is at 36, further down the list.
     */
    public static final GuiSprite DELETE = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(8));
    /**
     * BACK and BACK_PRESSED are neighbours at 11 and 12, as are the two cross-layer pairs at 4/5
     * and 6/7.
     */
    public static final GuiSprite BACK = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(11));
    public static final GuiSprite BACK_PRESSED = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(12));
    public static final GuiSprite ADD = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(13));
    public static final GuiSprite LOCKED = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(14));
    public static final GuiSprite UNLOCKED = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(15));
    public static final GuiSprite FREQUENCY_ROW = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(16));
    public static final GuiSprite FREQUENCY_ROW_SELECTED = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(17));
    public static final GuiSprite GLYPH_DELETE = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(18));
    public static final GuiSprite GLYPH_ENTER = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(19));
    public static final GuiSprite GLYPH_USE = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(20));
    /**
     * The three permission glyphs take indices 21, 22 and 23, in the order none, read, write.
     */
    public static final GuiSprite GLYPH_PERMISSION_NONE = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(21));
    public static final GuiSprite GLYPH_PERMISSION_READ = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(22));
    public static final GuiSprite GLYPH_PERMISSION_WRITE = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(23));
    public static final GuiSprite GLYPH_DISABLED = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(24));
    /**
     * Digits take the consecutive indices 25 to 34, so digit d reads index 25 + d; digit 7, for
     * example, reads 32. They are separate fields rather than an array, so code that chooses one
     * by its value must do the mapping itself.
     */
    public static final GuiSprite FREQUENCY_DIGIT_0 = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(25));
    public static final GuiSprite FREQUENCY_DIGIT_1 = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(26));
    public static final GuiSprite FREQUENCY_DIGIT_2 = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(27));
    public static final GuiSprite FREQUENCY_DIGIT_3 = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(28));
    public static final GuiSprite FREQUENCY_DIGIT_4 = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(29));
    public static final GuiSprite FREQUENCY_DIGIT_5 = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(30));
    public static final GuiSprite FREQUENCY_DIGIT_6 = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(31));
    public static final GuiSprite FREQUENCY_DIGIT_7 = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(32));
    public static final GuiSprite FREQUENCY_DIGIT_8 = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(33));
    public static final GuiSprite FREQUENCY_DIGIT_9 = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(34));
    public static final GuiSprite DELETE_PRESSED = new GuiSprite(GuiAtlasLayout.FREQUENCY_BOARD.get(36));

    /**
     * Only index 1 of HIDDEN_TERMINAL is named here.
     */
    public static final GuiSprite SLOT = new GuiSprite(GuiAtlasLayout.HIDDEN_TERMINAL.get(1));

    /**
     * ADD_PRESSED comes from LOGISTICS_MAILBOX, although ADD comes from FREQUENCY_BOARD.
     */
    public static final GuiSprite ADD_PRESSED = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(2));
    public static final GuiSprite GHOST_ADD = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(5));
    /**
     * Stock digits follow the same pattern at offset 6: digit d reads index 6 + d, so digit 3
     * reads 9 and digit 9 reads 15. That leaves 16 to 18 for STOCK_DECIMAL, STOCK_KILO and
     * STOCK_MEGA.
     */
    public static final GuiSprite STOCK_DIGIT_0 = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(6));
    public static final GuiSprite STOCK_DIGIT_1 = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(7));
    public static final GuiSprite STOCK_DIGIT_2 = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(8));
    public static final GuiSprite STOCK_DIGIT_3 = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(9));
    public static final GuiSprite STOCK_DIGIT_4 = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(10));
    public static final GuiSprite STOCK_DIGIT_5 = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(11));
    public static final GuiSprite STOCK_DIGIT_6 = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(12));
    public static final GuiSprite STOCK_DIGIT_7 = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(13));
    public static final GuiSprite STOCK_DIGIT_8 = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(14));
    public static final GuiSprite STOCK_DIGIT_9 = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(15));
    public static final GuiSprite STOCK_DECIMAL = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(16));
    public static final GuiSprite STOCK_KILO = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(17));
    public static final GuiSprite STOCK_MEGA = new GuiSprite(GuiAtlasLayout.LOGISTICS_MAILBOX.get(18));

    public static final GuiSprite PAGER_ROW = new GuiSprite(GuiAtlasLayout.PAGER.get(1));

    /**
     * ADDITION is used from index 0 with no gaps: two normal/pressed pairs at 0 to 3, the slider's
     * track, thumb and pressed thumb at 4 to 6, and three toggle pieces at 7 to 9.
     */
    public static final GuiSprite IMPORT = new GuiSprite(GuiAtlasLayout.ADDITION.get(0));
    public static final GuiSprite IMPORT_PRESSED = new GuiSprite(GuiAtlasLayout.ADDITION.get(1));
    public static final GuiSprite EXPORT = new GuiSprite(GuiAtlasLayout.ADDITION.get(2));
    public static final GuiSprite EXPORT_PRESSED = new GuiSprite(GuiAtlasLayout.ADDITION.get(3));
    public static final GuiSprite SLIDER_TRACK = new GuiSprite(GuiAtlasLayout.ADDITION.get(4));
    public static final GuiSprite SLIDER_THUMB = new GuiSprite(GuiAtlasLayout.ADDITION.get(5));
    public static final GuiSprite SLIDER_THUMB_PRESSED = new GuiSprite(GuiAtlasLayout.ADDITION.get(6));
    public static final GuiSprite TOGGLE_LEFT = new GuiSprite(GuiAtlasLayout.ADDITION.get(7));
    public static final GuiSprite TOGGLE_MIDDLE = new GuiSprite(GuiAtlasLayout.ADDITION.get(8));
    public static final GuiSprite TOGGLE_RIGHT = new GuiSprite(GuiAtlasLayout.ADDITION.get(9));

    /**
     * The two filter slot states are the first two entries of DYNAMIC_FILTER_SLOTS.
     */
    public static final GuiSprite FILTER_SLOT = new GuiSprite(GuiAtlasLayout.DYNAMIC_FILTER_SLOTS.get(0));
    public static final GuiSprite FILTER_SLOT_SELECTED = new GuiSprite(GuiAtlasLayout.DYNAMIC_FILTER_SLOTS.get(1));

    /**
     * BRIDGE supplies two pairs: the inactive and active states at 3 and 4, and the visible state
     * with its pressed form at 7 and 8.
     */
    public static final GuiSprite INACTIVE = new GuiSprite(GuiAtlasLayout.BRIDGE.get(3));
    public static final GuiSprite ACTIVE = new GuiSprite(GuiAtlasLayout.BRIDGE.get(4));
    public static final GuiSprite VISIBLE = new GuiSprite(GuiAtlasLayout.BRIDGE.get(7));
    public static final GuiSprite VISIBLE_PRESSED = new GuiSprite(GuiAtlasLayout.BRIDGE.get(8));

    /**
     * MAILBOX indices 0 to 7 are contiguous; from 2 on, each action at an even index is followed
     * by its pressed form at the next odd one.
     */
    public static final GuiSprite LONG_SIGNAL = new GuiSprite(GuiAtlasLayout.MAILBOX.get(0));
    public static final GuiSprite LONG_SIGNAL_OFF = new GuiSprite(GuiAtlasLayout.MAILBOX.get(1));
    public static final GuiSprite SEND = new GuiSprite(GuiAtlasLayout.MAILBOX.get(2));
    public static final GuiSprite SEND_PRESSED = new GuiSprite(GuiAtlasLayout.MAILBOX.get(3));
    public static final GuiSprite TRANSCEIVE = new GuiSprite(GuiAtlasLayout.MAILBOX.get(4));
    public static final GuiSprite TRANSCEIVE_PRESSED = new GuiSprite(GuiAtlasLayout.MAILBOX.get(5));
    public static final GuiSprite RECEIVE = new GuiSprite(GuiAtlasLayout.MAILBOX.get(6));
    public static final GuiSprite RECEIVE_PRESSED = new GuiSprite(GuiAtlasLayout.MAILBOX.get(7));
}
