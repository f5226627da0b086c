/*
 * Checks the frequency completion attached to an edit box. Typed text is matched against
 * frequencies in the client history cache and offered newest first, and Tab takes the selected
 * entry. Text set by code, or a box whose completion was built with false, opens no list. The
 * history cache is static, so each test fills it first and clears it afterwards.
 */
package com.daltedex.client.screen;

import com.daltedex.data.BoardSettings;
import com.daltedex.history.ClientHistoryCache;
import com.daltedex.history.HistoryEntry;
import com.daltedex.network.history.HistorySnapshotPayload;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FrequencyAutoCompleteTest {
    /**
     * One box is shared by every completion made in a test, and the second test relies on its text
     * carrying over from one completion to the next.
     */
    private final EditBox box = new EditBox(new Font(), 0, 0, 120, 14, Component.empty());

    @BeforeEach
    void history() {
        // The createdAt values 100, 400, 300 and 500 set the newest-first order used below;
        // "blue.red" holds the typed text only after its start.
        ClientHistoryCache.accept(new HistorySnapshotPayload(7L, 3L, HistorySnapshotPayload.Result.OK, List.of(
                entry(1, "red.alpha", 100L), entry(2, "blue.red", 400L), entry(3, "Red.beta", 300L),
                entry(4, "red", 500L))));
        box.setFocused(true);
    }

    @AfterEach
    void clear() {
        ClientHistoryCache.clear();
    }

    @Test
    void typedTextIsCompletedFromMatchingHistoryNewestFirst() {
        FrequencyAutoComplete completion = new FrequencyAutoComplete(box, true);
        box.insertText("red");

        // "red" itself and "blue.red" are not offered; "Red.beta" (300) comes before "red.alpha" (100).
        assertTrue(completion.keyPressed(GLFW.GLFW_KEY_DOWN));
        // Down moves from the first offer, "Red.beta", to the second, "red.alpha", which Tab
        // writes into the box. Matching ignores case, since "Red.beta" is offered for "red".
        assertTrue(completion.keyPressed(GLFW.GLFW_KEY_TAB));
        assertEquals("red.alpha", box.getValue());
        // Once taken, the list stays closed until the player types again.
        assertFalse(completion.keyPressed(GLFW.GLFW_KEY_TAB));
    }

    @Test
    void textSetByCodeOrReadOnlyBoxesOpenNoList() {
        FrequencyAutoComplete completion = new FrequencyAutoComplete(box, true);
        box.setValue("re");
        // After a value set by code and this reset, Tab finds no open list and returns false.
        completion.resetAfterProgrammaticChange();
        assertFalse(completion.keyPressed(GLFW.GLFW_KEY_TAB));

        // Built with false on the same box, the typed "d" turns "re" into "red", yet nothing is
        // offered and the text stays as typed.
        FrequencyAutoComplete readOnly = new FrequencyAutoComplete(box, false);
        box.insertText("d");
        assertFalse(readOnly.keyPressed(GLFW.GLFW_KEY_TAB));
        assertEquals("red", box.getValue());
    }

    private static HistoryEntry entry(long id, String frequency, long createdAt) {
        return new HistoryEntry(id, new BoardSettings(frequency, false, List.of()), createdAt);
    }
}
