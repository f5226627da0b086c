package com.daltedex.client.screen;

/**
 * Geometry of the pager screen for one window size. Positions are in panel space (relative to
 * left/top); the panel is drawn scaled by scale() about its top-left corner, so a small window
 * shrinks the whole panel instead of cutting it off.
 */
public record PagerScreenLayout(int imageWidth, int imageHeight, float scale, int left, int top) {
    public static final int MIN_WIDTH = 420, MIN_HEIGHT = 248, MAX_WIDTH = 560, MAX_HEIGHT = 340;
    /** Must match PagerScreen's LIST_TOP, INVENTORY_X/Y and SLOT_PITCH, which the menu uses. */
    private static final int LIST_TOP = 40, INVENTORY_X = 15, INVENTORY_Y = 40, SLOT_PITCH = 18;
    private static final int MARGIN = 8;
    private static final int COLLAPSED_LIST_X = 12, COLLAPSED_LIST_WIDTH = 120, COLLAPSED_ROW = 20;
    private static final int EXPANDED_LIST_X = INVENTORY_X + 4 * SLOT_PITCH + 14, EXPANDED_ROW = 28;
    private static final int CHAT_Y = 36, COMPOSER_HEIGHT = 22, BOTTOM = 17;

    /**
     * A panel that grows with the window up to MAX_WIDTH x MAX_HEIGHT; when the window is smaller
     * than the minimum panel plus margins, the minimum panel is scaled down to fit and centred.
     */
    public static PagerScreenLayout fit(int width, int height) {
        // The panel takes the window less the margins and 40 pixels, within the bounds. A 1000x600
        // window gives 560x340.
        int imageWidth = Math.clamp(width - 2 * MARGIN - 40, MIN_WIDTH, MAX_WIDTH);
        int imageHeight = Math.clamp(height - 2 * MARGIN - 40, MIN_HEIGHT, MAX_HEIGHT);
        // Example: a 400x240 window gives a 420x248 panel and a scale of min(1, 384/420, 224/248)
        // = 0.903.
        float scale = (float) Math.min(1.0D, Math.min(
                Math.max(1, width - 2 * MARGIN) / (double) imageWidth,
                Math.max(1, height - 2 * MARGIN) / (double) imageHeight));
        // Centred on the scaled size. In the same example, left = floor((400 - 379.35) / 2) = 10
        // and top = 8.
        int left = (int) Math.floor((width - imageWidth * scale) / 2.0D);
        int top = (int) Math.floor((height - imageHeight * scale) / 2.0D);
        return new PagerScreenLayout(imageWidth, imageHeight, scale, left, top);
    }

    /** Whether a map card overlaps the clip rectangle (right and bottom edges exclusive). */
    public static boolean mapCardVisible(int x, int y, int width, int height,
            int clipLeft, int clipTop, int clipRight, int clipBottom) {
        // Example: a card at x 90, 20 wide, ends at 110. It is hidden by a clip from 110 and
        // visible in one from 109. A zero-sized card never shows.
        return width > 0 && height > 0 && x < clipRight && x + width > clipLeft
                && y < clipBottom && y + height > clipTop;
    }

    /** Screen x to panel space, undoing the scale about left. */
    public double logicalX(double x) {
        // The result keeps the left offset and is where the point lies at scale 1. With left 10
        // and scale 0.5, screen x 60 becomes 110.
        return left + (x - left) / scale;
    }

    public double logicalY(double y) {
        return top + (y - top) / scale;
    }

    public int listX(boolean expanded) {
        return expanded ? EXPANDED_LIST_X : COLLAPSED_LIST_X;
    }

    public int listWidth(boolean expanded) {
        return expanded ? imageWidth - EXPANDED_LIST_X - 12 : COLLAPSED_LIST_WIDTH;
    }

    public int rowHeight(boolean expanded) {
        return expanded ? EXPANDED_ROW : COLLAPSED_ROW;
    }

    /**
     * Expanded rows leave room for the add button below them; collapsed rows fill the list down
     * to the bottom frame.
     */
    public int visibleRows(boolean expanded) {
        // At the minimum height of 248, expanded gives 155 / 28 = 5 rows and collapsed gives 187 /
        // 20 = 9. Math.max keeps at least one row.
        int space = expanded ? imageHeight - LIST_TOP - 8 - 20 - BOTTOM - 8 : imageHeight - LIST_TOP - BOTTOM - 4;
        return Math.max(1, space / rowHeight(expanded));
    }

    /**
     * The frequency boxes are 20 apart. The label sits 22 past the second box.
     */
    public int channelFrequencyX(int index) {
        return listX(true) + 4 + index * 20;
    }

    public int channelFrequencyY(int row) {
        return LIST_TOP + row * EXPANDED_ROW + 6;
    }

    public int channelFrequencyLabelX() {
        return channelFrequencyX(1) + 22;
    }

    public int channelNameX() {
        return channelFrequencyLabelX() + 58;
    }

    public int channelNameY(int row) {
        return LIST_TOP + row * EXPANDED_ROW + 5;
    }

    public int channelActionY(int row) {
        return channelNameY(row);
    }

    public int channelRemoveX() {
        return listX(true) + listWidth(true) - 22;
    }

    public int channelLongSignalWidth() {
        return 64;
    }

    public int channelLongSignalX() {
        return channelRemoveX() - 4 - channelLongSignalWidth();
    }

    /**
     * Slots fill column by column, 9 per column. Index 9 is the top of the second column, at (33,
     * 40).
     */
    public int inventorySlotX(int index) {
        return INVENTORY_X + (index / 9) * SLOT_PITCH;
    }

    public int inventorySlotY(int index) {
        return INVENTORY_Y + (index % 9) * SLOT_PITCH;
    }

    public int chatX() {
        return COLLAPSED_LIST_X + COLLAPSED_LIST_WIDTH + 6;
    }

    public int chatY() {
        return CHAT_Y;
    }

    public int chatWidth() {
        return imageWidth - 8 - chatX();
    }

    public int composerY() {
        return imageHeight - BOTTOM - COMPOSER_HEIGHT - 4;
    }

    /** The messages end 10 pixels above the composer, clear of the separator line at -7. */
    public int chatHeight() {
        // At height 248, composerY = 205 and the chat is 205 - 10 - 36 = 159 high.
        return composerY() - 10 - CHAT_Y;
    }

    /** The input follows the avatar (22) and sender name (54) buttons. */
    public int inputX() {
        return chatX() + 87;
    }

    /** Up to the send button, which PagerScreen places at imageWidth - 54. */
    public int inputWidth() {
        return imageWidth - 54 - 4 - inputX();
    }

    /** A card fits the message wrap width (chat width less avatar and scrollbar). */
    public int mapCardWidth() {
        // At width 420, chatWidth = 274, so the card is min(180, 232) = 180 wide. Its height is
        // min(100, 101 + 16) = 100.
        return Math.max(12, Math.min(180, chatWidth() - 42));
    }

    public int mapCardHeight() {
        return Math.max(24, Math.min(100, mapCardWidth() * 9 / 16 + 16));
    }
}
