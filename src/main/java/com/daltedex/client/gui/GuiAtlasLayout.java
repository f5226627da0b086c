/*
 * Holds a fixed table of GUI atlas regions, grouped into named immutable lists. Each Region pairs
 * a rectangle in its own layout coordinates (u, v, width, height) with that rectangle's place in a
 * texture atlas (x, y) and the atlas size. The panel flag splits entries between a larger panel
 * atlas and a smaller controls atlas. GuiSprite wraps one Region, checks every crop against it
 * with contains, and blits from the atlas position the Region names.
 */
package com.daltedex.client.gui;

import java.util.List;

public final class GuiAtlasLayout {

    /**
     * One rectangle. u, v, width and height place it in the coordinates it was laid out in, and x
     * and y give its top-left corner in the atlas. atlasWidth and atlasHeight are that atlas's
     * full size, which the blit needs to turn pixel offsets into texture coordinates. The panel
     * flag picks which atlas texture GuiSprite draws from.
     */
    public record Region(
        int u,
        int v,
        int width,
        int height,
        boolean panel,
        int x,
        int y,
        int atlasWidth,
        int atlasHeight
    ) {

        /**
         * Tests whether a crop starting at (localU, localV), in the same coordinates as u and v,
         * stays inside this rectangle, with both far edges inclusive. Taking min and max of each
         * start and end lets a negative crop width or height, which reaches left or up, pass when
         * it stays inside. For the first AUTH_DEVICES entry (u 0, width 223), localU 0 with crop
         * 223 passes because 223 <= 223, while crop 224 fails.
         */
        public boolean contains(float localU, float localV, int cropWidth, int cropHeight) {
            return Math.min(localU, localU + cropWidth) >= u
                && Math.max(localU, localU + cropWidth) <= u + width
                && Math.min(localV, localV + cropHeight) >= v
                && Math.max(localV, localV + cropHeight) <= v + height;
        }

    }

    /**
     * Every entry flagged panel uses the 1024 by 808 atlas size and every other entry uses 288 by
     * 116. Keep the flag and the size in step when editing an entry, since GuiSprite picks the
     * texture by the flag but scales by the size. List.of makes each list immutable and rejects
     * null entries.
     */
    public static final List<Region> AUTH_DEVICES = List.of(
        new Region(0, 0, 223, 119, true, 757, 567, 1024, 808),
        new Region(175, 123, 14, 13, false, 1, 16, 288, 116)
    );
    /**
     * Unlike most lists here, this one holds two panel entries before its controls.
     */
    public static final List<Region> BRIDGE_EDITOR = List.of(
        new Region(0, 0, 476, 272, true, 330, 1, 1024, 808),
        new Region(728, 46, 78, 178, true, 677, 567, 1024, 808),
        new Region(485, 31, 5, 20, false, 1, 32, 288, 116),
        new Region(640, 27, 30, 13, false, 81, 1, 288, 116),
        new Region(640, 41, 30, 13, false, 81, 16, 288, 116),
        new Region(512, 72, 103, 18, false, 1, 72, 288, 116),
        new Region(512, 101, 77, 18, false, 106, 72, 288, 116),
        new Region(512, 120, 77, 18, false, 185, 72, 288, 116)
    );
    public static final List<Region> COLOR_PICKER = List.of(
        new Region(0, 0, 223, 208, true, 227, 567, 1024, 808),
        new Region(9, 226, 103, 18, false, 1, 72, 288, 116),
        new Region(9, 253, 14, 13, false, 1, 1, 288, 116),
        new Region(9, 267, 14, 13, false, 1, 16, 288, 116),
        new Region(25, 253, 14, 13, false, 17, 1, 288, 116),
        new Region(41, 253, 30, 13, false, 81, 1, 288, 116),
        new Region(41, 267, 30, 13, false, 81, 16, 288, 116),
        new Region(25, 267, 14, 13, false, 17, 16, 288, 116)
    );
    /**
     * The run of 5 by 7 entries at v 287 steps u by 6 in the layout but x by 7 in the atlas.
     * Layout spacing and atlas spacing are therefore independent, and each entry has to be set on
     * both sides.
     */
    public static final List<Region> FREQUENCY_BOARD = List.of(
        new Region(0, 0, 223, 272, true, 1, 293, 1024, 808),
        new Region(227, 44, 174, 16, false, 1, 92, 288, 116),
        new Region(227, 3, 10, 9, false, 264, 88, 288, 116),
        new Region(232, 95, 30, 13, false, 81, 1, 288, 116),
        new Region(24, 300, 18, 13, false, 145, 1, 288, 116),
        new Region(24, 314, 18, 13, false, 145, 16, 288, 116),
        new Region(43, 300, 18, 13, false, 165, 1, 288, 116),
        new Region(43, 314, 18, 13, false, 165, 16, 288, 116),
        new Region(64, 300, 14, 13, false, 33, 1, 288, 116),
        new Region(79, 300, 14, 13, false, 1, 1, 288, 116),
        new Region(79, 314, 14, 13, false, 1, 16, 288, 116),
        new Region(96, 300, 14, 13, false, 49, 1, 288, 116),
        new Region(96, 314, 14, 13, false, 49, 16, 288, 116),
        new Region(113, 300, 14, 13, false, 65, 1, 288, 116),
        new Region(24, 329, 15, 16, false, 270, 52, 288, 116),
        new Region(40, 329, 15, 16, false, 270, 70, 288, 116),
        new Region(21, 276, 180, 18, false, 8, 32, 288, 116),
        new Region(21, 352, 180, 18, false, 8, 52, 288, 116),
        new Region(205, 278, 7, 7, false, 263, 99, 288, 116),
        new Region(213, 278, 7, 7, false, 231, 102, 288, 116),
        new Region(221, 278, 7, 7, false, 267, 108, 288, 116),
        new Region(229, 278, 7, 7, false, 240, 102, 288, 116),
        new Region(237, 278, 7, 7, false, 249, 102, 288, 116),
        new Region(245, 278, 7, 7, false, 258, 108, 288, 116),
        new Region(253, 278, 7, 7, false, 222, 102, 288, 116),
        new Region(205, 287, 5, 7, false, 193, 93, 288, 116),
        new Region(211, 287, 5, 7, false, 200, 93, 288, 116),
        new Region(217, 287, 5, 7, false, 207, 93, 288, 116),
        new Region(223, 287, 5, 7, false, 214, 93, 288, 116),
        new Region(229, 287, 5, 7, false, 221, 93, 288, 116),
        new Region(235, 287, 5, 7, false, 228, 93, 288, 116),
        new Region(241, 287, 5, 7, false, 235, 93, 288, 116),
        new Region(247, 287, 5, 7, false, 242, 93, 288, 116),
        new Region(253, 287, 5, 7, false, 249, 93, 288, 116),
        new Region(259, 287, 5, 7, false, 256, 93, 288, 116),
        new Region(202, 299, 5, 20, false, 1, 32, 288, 116),
        new Region(64, 314, 14, 13, false, 33, 16, 288, 116)
    );
    public static final List<Region> HIDDEN_TERMINAL = List.of(
        new Region(0, 0, 224, 240, true, 1, 567, 1024, 808),
        new Region(236, 49, 18, 18, false, 249, 32, 288, 116)
    );
    public static final List<Region> INVOICE_MACHINE = List.of(
        new Region(0, 0, 223, 203, true, 452, 567, 1024, 808)
    );
    /**
     * As on the frequency board, the 5 by 8 entries at v 175 step u by 6 while their atlas x steps
     * by 7.
     */
    public static final List<Region> LOGISTICS_MAILBOX = List.of(
        new Region(0, 0, 327, 290, true, 1, 1, 1024, 808),
        new Region(328, 101, 14, 13, false, 65, 1, 288, 116),
        new Region(328, 115, 14, 13, false, 65, 16, 288, 116),
        new Region(376, 101, 14, 13, false, 33, 1, 288, 116),
        new Region(329, 193, 18, 18, false, 249, 32, 288, 116),
        new Region(329, 214, 18, 18, false, 269, 32, 288, 116),
        new Region(328, 175, 5, 8, false, 193, 92, 288, 116),
        new Region(334, 175, 5, 8, false, 200, 92, 288, 116),
        new Region(340, 175, 5, 8, false, 207, 92, 288, 116),
        new Region(346, 175, 5, 8, false, 214, 92, 288, 116),
        new Region(352, 175, 5, 8, false, 221, 92, 288, 116),
        new Region(358, 175, 5, 8, false, 228, 92, 288, 116),
        new Region(364, 175, 5, 8, false, 235, 92, 288, 116),
        new Region(370, 175, 5, 8, false, 242, 92, 288, 116),
        new Region(376, 175, 5, 8, false, 249, 92, 288, 116),
        new Region(382, 175, 5, 8, false, 256, 92, 288, 116),
        new Region(388, 175, 3, 8, false, 283, 98, 288, 116),
        new Region(392, 175, 5, 8, false, 276, 98, 288, 116),
        new Region(398, 175, 7, 8, false, 276, 88, 288, 116),
        new Region(469, 171, 5, 20, false, 1, 32, 288, 116)
    );
    public static final List<Region> PAGER = List.of(
        new Region(0, 0, 461, 270, true, 226, 293, 1024, 808),
        new Region(2, 283, 78, 18, false, 190, 52, 288, 116)
    );
    /**
     * This list and the ones after it hold no panel entry, so every rectangle in them comes from
     * the controls atlas.
     */
    public static final List<Region> ADDITION = List.of(
        new Region(1, 3, 14, 13, false, 113, 1, 288, 116),
        new Region(1, 17, 14, 13, false, 113, 16, 288, 116),
        new Region(17, 3, 14, 13, false, 129, 1, 288, 116),
        new Region(17, 17, 14, 13, false, 129, 16, 288, 116),
        new Region(1, 37, 59, 4, false, 1, 110, 288, 116),
        new Region(1, 42, 6, 8, false, 177, 92, 288, 116),
        new Region(8, 42, 6, 8, false, 185, 92, 288, 116),
        new Region(2, 53, 13, 7, false, 177, 102, 288, 116),
        new Region(18, 53, 13, 7, false, 192, 102, 288, 116),
        new Region(34, 53, 13, 7, false, 207, 102, 288, 116)
    );
    public static final List<Region> DYNAMIC_FILTER_SLOTS = List.of(
        new Region(0, 0, 18, 18, false, 209, 32, 288, 116),
        new Region(18, 0, 18, 18, false, 229, 32, 288, 116)
    );
    public static final List<Region> BRIDGE = List.of(
        new Region(262, 256, 14, 13, false, 1, 1, 288, 116),
        new Region(278, 256, 14, 13, false, 17, 1, 288, 116),
        new Region(262, 270, 14, 13, false, 1, 16, 288, 116),
        new Region(88, 331, 4, 4, false, 282, 108, 288, 116),
        new Region(88, 337, 4, 4, false, 276, 108, 288, 116),
        new Region(100, 333, 14, 13, false, 65, 1, 288, 116),
        new Region(100, 347, 14, 13, false, 65, 16, 288, 116),
        new Region(315, 64, 14, 13, false, 201, 1, 288, 116),
        new Region(315, 78, 14, 13, false, 201, 16, 288, 116)
    );
    public static final List<Region> MAILBOX = List.of(
        new Region(95, 123, 14, 13, false, 185, 1, 288, 116),
        new Region(95, 137, 14, 13, false, 185, 16, 288, 116),
        new Region(65, 123, 14, 13, false, 233, 1, 288, 116),
        new Region(65, 137, 14, 13, false, 233, 16, 288, 116),
        new Region(50, 123, 14, 13, false, 217, 1, 288, 116),
        new Region(50, 137, 14, 13, false, 217, 16, 288, 116),
        new Region(80, 123, 14, 13, false, 249, 1, 288, 116),
        new Region(80, 123, 14, 13, false, 249, 16, 288, 116)
    );

    /**
     * The class only exposes constants and cannot be instantiated.
     */
    private GuiAtlasLayout() {
    }

}
