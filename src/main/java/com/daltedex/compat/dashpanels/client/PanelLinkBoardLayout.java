package com.daltedex.compat.dashpanels.client;

public final class PanelLinkBoardLayout {
    private PanelLinkBoardLayout() {}

    public record Hit(int row, int ghostSlot) {}

    /** Maps a mouse position on the Add Link screen to a row and ghost slot, or null. */
    public static Hit hit(double mouseX, double mouseY, int left, int top, float scroll, int rows) {
        // Outside the list's visible band no row can be hit, even if rows scroll past it.
        if (mouseY < top + 16 || mouseY >= top + 127) return null;
        // Rows are 35 px apart from top + 32; e.g. mouseY = top + 70 with no scroll gives row 1.
        int row = (int) Math.floor((mouseY - top - 32 + scroll) / 35);
        if (row < 0 || row >= rows) return null;
        double y = top + 33 + row * 35 - scroll;
        // Slots are 16 px with a 1 px margin on each side, so hits span y - 1 to y + 16.
        if (mouseY < y - 1 || mouseY >= y + 17) return null;
        for (int slot = 0; slot < 2; slot++) {
            // Two slots per row, 23 px apart, starting at left + 115.
            double x = left + 115 + slot * 23;
            if (mouseX >= x - 1 && mouseX < x + 17) return new Hit(row, slot);
        }
        return null;
    }
}
