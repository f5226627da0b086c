package com.daltedex.client.screen;

import com.daltedex.history.ClientHistoryCache;
import com.daltedex.history.HistoryEntry;
import com.daltedex.network.FrequencyExpression;
import com.daltedex.network.history.HistoryRequestPayload;
import com.daltedex.network.history.HistorySnapshotPayload;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Suggestion list under a frequency box, filled from the player's frequency history. The list
 * opens once the player edits the box: it offers the history paths that start with the typed text
 * (ignoring case), newest first, leaving out the text itself. Up and Down pick, Tab or Enter and a
 * click take the pick, Escape closes the list until the text changes again.
 */
public final class FrequencyAutoComplete {
    private static final int MAX_SUGGESTIONS = 6;
    private static final int ROW_HEIGHT = 12;
    /** History is asked for at most this often, however often screens are rebuilt. */
    private static final long REQUEST_INTERVAL_MILLIS = 5_000L;
    /**
     * Seeded from the clock rather than 0, so ids are unlikely to repeat those of an earlier run.
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong(System.nanoTime());
    /**
     * False until the first request, so the first call always sends, even while the millisecond
     * clock is still below the interval.
     */
    private static boolean requested;
    private static long lastRequestAt;
    /** Rate-limited replies carry no entries, so the last full list is kept across them. */
    private static List<HistoryEntry> knownEntries = List.of();

    private final EditBox box;
    private final boolean editable;
    /**
     * Integer.MIN_VALUE means no bound, so Math.max in popup always takes the y just below the
     * box.
     */
    private int minimumTop = Integer.MIN_VALUE;
    /** The text the list was last settled for; a different value means the player edited. */
    private String seen;
    /**
     * Starts dismissed. showing() clears this on the first edit of the text.
     */
    private boolean dismissed = true;
    private List<String> suggestions = List.of();
    private int selected;

    public FrequencyAutoComplete(EditBox box, boolean editable) {
        this.box = box;
        this.editable = editable;
        // The starting text is not the player's typing, so it opens no list.
        this.seen = box.getValue();
    }

    /** Keeps the list's top edge at or below the given screen y. */
    public FrequencyAutoComplete belowAtLeast(int top) {
        minimumTop = top;
        return this;
    }

    /**
     * Sends a history request unless one went out in the last few seconds. Returns the request id,
     * or 0 when none was sent; the reply lands in {@link ClientHistoryCache}.
     */
    public static long requestHistoryIfNeeded() {
        long now = Util.getMillis();
        // Example: after a send at 10 000 ms, a call at 14 999 ms is skipped and one at 15 000 ms
        // sends.
        if (requested && now - lastRequestAt < REQUEST_INTERVAL_MILLIS) return 0L;
        requested = true;
        lastRequestAt = now;
        long requestId = REQUEST_IDS.incrementAndGet();
        PacketDistributor.sendToServer(new HistoryRequestPayload(requestId));
        return requestId;
    }

    public void render(GuiGraphics graphics, Font font, int screenWidth, int screenHeight) {
        if (!showing()) return;
        Popup popup = popup(font, screenWidth, screenHeight);
        graphics.pose().pushPose();
        // Drawn above the screen's widgets.
        graphics.pose().translate(0.0F, 0.0F, 400.0F);
        graphics.fill(popup.x, popup.y, popup.x + popup.width, popup.y + popup.height, 0xF0101010);
        graphics.renderOutline(popup.x, popup.y, popup.width, popup.height, 0xFF6A6A6A);
        for (int index = 0; index < suggestions.size(); index++) {
            // The +1 skips the top outline pixel. On a popup at y 100, row 2 starts at 125.
            int rowY = popup.y + 1 + index * ROW_HEIGHT;
            if (index == selected) {
                graphics.fill(popup.x + 1, rowY, popup.x + popup.width - 1, rowY + ROW_HEIGHT, 0xFF3A3A3A);
            }
            graphics.drawString(font, font.plainSubstrByWidth(suggestions.get(index), popup.width - 6),
                    popup.x + 3, rowY + 2, index == selected ? 0xFFFFFF55 : 0xFFE0E0E0, false);
        }
        graphics.pose().popPose();
    }

    public boolean keyPressed(int keyCode) {
        if (!showing()) return false;
        switch (keyCode) {
            // Down on the last row wraps to the first. showing() returned true, so the size is at
            // least 1 and the modulo never divides by zero.
            case GLFW.GLFW_KEY_DOWN -> selected = (selected + 1) % suggestions.size();
            // Adding the size first keeps the result non-negative. From 0 with 4 rows: (0 + 4 - 1)
            // % 4 = 3.
            case GLFW.GLFW_KEY_UP -> selected = (selected + suggestions.size() - 1) % suggestions.size();
            case GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> accept(selected);
            case GLFW.GLFW_KEY_ESCAPE -> dismiss();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click inside the open list is always taken; on a row it also takes that suggestion. */
    public boolean mouseClicked(double mouseX, double mouseY, Font font, int screenWidth, int screenHeight) {
        if (!showing()) return false;
        Popup popup = popup(font, screenWidth, screenHeight);
        // A click outside the popup is left to the screen.
        if (mouseX < popup.x || mouseX >= popup.x + popup.width
                || mouseY < popup.y || mouseY >= popup.y + popup.height) return false;
        // floor, not an int cast, so a click on the border pixel above row 0 gives -1 rather than
        // 0. The bottom border gives the row count, which takes nothing.
        int row = (int) Math.floor((mouseY - popup.y - 1) / ROW_HEIGHT);
        if (row >= 0 && row < suggestions.size()) accept(row);
        return true;
    }

    /** Closes the list until the player changes the text. */
    public void dismiss() {
        dismissed = true;
        // Recording the current text means showing() sees no edit and keeps the list closed.
        seen = box.getValue();
        suggestions = List.of();
        selected = 0;
    }

    /** Text set by code is not the player's typing, so it opens no list. */
    public void resetAfterProgrammaticChange() {
        dismiss();
    }

    private void accept(int index) {
        // dismiss() runs after setValue, so the accepted text counts as seen and does not reopen
        // the list.
        box.setValue(suggestions.get(index));
        dismiss();
    }

    /**
     * Called on every render, key press and click. The suggestions are rebuilt each time, so newly
     * arrived history shows without further typing.
     */
    private boolean showing() {
        HistorySnapshotPayload latest = ClientHistoryCache.latest();
        if (latest.result() != HistorySnapshotPayload.Result.RATE_LIMITED) knownEntries = latest.entries();
        String value = box.getValue();
        if (!value.equals(seen)) {
            seen = value;
            dismissed = false;
            selected = 0;
        }
        suggestions = dismissed || !editable ? List.of() : suggestionsFor(value, knownEntries);
        if (selected >= suggestions.size()) selected = 0;
        // A hidden or unfocused box shows nothing, but its dismissed state is kept.
        return box.visible && box.isFocused() && !suggestions.isEmpty();
    }

    private static List<String> suggestionsFor(String typed, List<HistoryEntry> entries) {
        // The typed text is normalized first so that it compares against history in canonical path
        // form.
        String normalized = FrequencyExpression.normalize(typed);
        String prefix = normalized.toLowerCase(Locale.ROOT);
        // An empty box offers nothing rather than the whole history.
        if (prefix.isEmpty()) return List.of();
        return entries.stream()
                .sorted(Comparator.comparingLong(HistoryEntry::createdAt).reversed())
                .map(HistoryEntry::canonicalPath)
                .filter(path -> path.toLowerCase(Locale.ROOT).startsWith(prefix) && !path.equals(normalized))
                .distinct()
                .limit(MAX_SUGGESTIONS)
                .toList();
    }

    /**
     * Below the box (and not above the minimum top); moved above the box when it would leave the
     * bottom of the screen and fits there, and kept inside the screen's width.
     */
    private Popup popup(Font font, int screenWidth, int screenHeight) {
        int width = box.getWidth();
        // The +6 matches the 3-pixel text inset on each side in render.
        for (String suggestion : suggestions) width = Math.max(width, font.width(suggestion) + 6);
        width = Math.min(width, screenWidth);
        int height = suggestions.size() * ROW_HEIGHT + 2;
        // Math.clamp throws when min exceeds max. The Math.max keeps the upper bound at 0 or more.
        int x = Math.clamp(box.getX(), 0, Math.max(0, screenWidth - width));
        int y = Math.max(box.getY() + box.getHeight() + 1, minimumTop);
        // Example: a box at y 200, 20 high, on a 240-high screen with 6 rows (74 high). Below
        // would start at 221 and end at 295, so the popup moves to y 125. With no room above, it
        // stays below and may run off the screen.
        if (y + height > screenHeight && box.getY() - height - 1 >= 0) y = box.getY() - height - 1;
        return new Popup(x, y, width, height);
    }

    private record Popup(int x, int y, int width, int height) {
    }
}
