/*
 * Sizes, places and scrolls a dropdown of a fixed list of interaction modes anchored to a widget,
 * keeping it within given bounds. layout builds a Geometry once, and Geometry then answers hit
 * tests, row lookups and scroll offsets from the same row count. Each row is ROW_HEIGHT pixels,
 * plus a one-pixel border above and below, hence the +2.
 */
package com.daltedex.client.screen;

import java.util.List;

final class BridgeInteractionDropdown {
    static final int ROW_HEIGHT = 14;
    static final List<String> MODES =
            List.of("default", "switch", "bar", "gauge", "map", "logistics", "stock", "dialogue");

    private BridgeInteractionDropdown() {
    }

    static int indexOf(String mode) {
        // the horizontal bar variant shares the "bar" entry; unknown modes fall back to the first row
        int index = MODES.indexOf("bar_horizontal".equals(mode) ? "bar" : mode);
        return Math.max(0, index);
    }

    static Geometry layout(int x, int anchorY, int width, int anchorHeight, int minimumX, int minimumY,
                           int maximumX, int maximumY, int requestedOffset) {
        int availableWidth = Math.max(1, maximumX - minimumX);
        int actualWidth = Math.min(Math.max(1, width), availableWidth);
        int actualX = clamp(x, minimumX, maximumX - actualWidth);
        int below = Math.max(0, maximumY - (anchorY + anchorHeight));
        int above = Math.max(0, anchorY - minimumY);
        // Opens below when the whole list fits there or below has at least as much room as above;
        // e.g. below 50, above 100 opens above with (100-2)/14 = 7 rows.
        boolean openBelow = below >= MODES.size() * ROW_HEIGHT + 2 || below >= above;
        int available = openBelow ? below : above;
        // At least one row is shown even when neither side has room.
        int visible = Math.min(MODES.size(), Math.max(1, (available - 2) / ROW_HEIGHT));
        int height = visible * ROW_HEIGHT + 2;
        int y = openBelow ? anchorY + anchorHeight : anchorY - height;
        // The upper limit never drops below minimumY, so a list taller than the bounds pins to the
        // top.
        y = clamp(y, minimumY, Math.max(minimumY, maximumY - height));
        return new Geometry(actualX, y, actualWidth, visible,
                clamp(requestedOffset, 0, MODES.size() - visible));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    record Geometry(int x, int y, int width, int visibleRows, int offset) {
        int height() {
            return visibleRows * ROW_HEIGHT + 2;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height();
        }

        int indexAt(double mouseX, double mouseY) {
            if (mouseX < x + 1 || mouseX >= x + width - 1 || mouseY < y + 1
                    || mouseY >= y + height() - 1)
                return -1;
            // E.g. with y 0 and offset 2, mouseY 15 gives row (15-1)/14 = 1, so index 3.
            return offset + (int) ((mouseY - y - 1.0) / ROW_HEIGHT);
        }

        /**
         * Moves one row per event whatever the delta's size; a positive delta scrolls up.
         */
        int scrolledOffset(double delta) {
            return BridgeInteractionDropdown.clamp(offset - (int) Math.signum(delta), 0,
                    BridgeInteractionDropdown.MODES.size() - visibleRows);
        }

        /**
         * Shifts the window only as far as needed to bring the index into view.
         */
        int offsetShowing(int index) {
            int requested = index < offset ? index
                    : index >= offset + visibleRows ? index - visibleRows + 1 : offset;
            return BridgeInteractionDropdown.clamp(requested, 0,
                    BridgeInteractionDropdown.MODES.size() - visibleRows);
        }
    }
}
