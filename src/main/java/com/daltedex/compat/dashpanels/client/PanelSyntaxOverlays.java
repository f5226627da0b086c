/*
 * Keeps a weak map from each live panel editor to the screen it belongs to, and installs two event
 * listeners the first time an editor registers. The key listener gives clipboard shortcuts to the
 * focused editor first, then completion keys to editors recorded for the event's screen, and
 * cancels the event once one of them consumes it. The click listener offers presses to editors
 * among the current screen's children.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.client.AFNTextInput;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Routes key and click events to panel syntax editors before the screen handles them. */
final class PanelSyntaxOverlays {
    /**
     * Weak keys and weak screen references let closed screens and their editors be collected
     * without explicit cleanup.
     */
    private static final Map<PanelSelectableEditBox<?, ?>, WeakReference<Screen>> EDITORS = new WeakHashMap<>();
    private static boolean initialized;

    private PanelSyntaxOverlays() {}

    static void register(PanelSelectableEditBox<?, ?> editor) {
        if (!initialized) {
            initialized = true;
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PanelSyntaxOverlays::key);
            NeoForge.EVENT_BUS.addListener(PanelSyntaxOverlays::click);
        }
        EDITORS.put(editor, new WeakReference<>(Minecraft.getInstance().screen));
    }

    static void unregister(PanelSelectableEditBox<?, ?> editor) {
        EDITORS.remove(editor);
    }

    static void rendered(PanelSelectableEditBox<?, ?> editor) {
        // The screen that was current at registration may not be the one drawing the editor, so
        // rendering re-records it.
        if (EDITORS.get(editor).get() != Minecraft.getInstance().screen)
            EDITORS.put(editor, new WeakReference<>(Minecraft.getInstance().screen));
    }

    private static void key(ScreenEvent.KeyPressed.Pre event) {
        // HIGHEST priority lets these keys reach the editor before the screen's own key handling.
        if (AFNTextInput.isClipboardShortcut(event.getKeyCode(), event.getModifiers())
                && event.getScreen().getFocused() instanceof PanelSelectableEditBox<?, ?> editor
                && editor.keyPressed(event.getKeyCode(), event.getScanCode(), event.getModifiers())) {
            event.setCanceled(true);
            return;
        }
        for (var entry : EDITORS.entrySet()) {
            if (entry.getValue().get() == event.getScreen() && entry.getKey().completionKey(
                    event.getKeyCode(), event.getScanCode(), event.getModifiers())) {
                event.setCanceled(true);
                return;
            }
        }
    }

    private static void click(ScreenEvent.MouseButtonPressed.Pre event) {
        Screen screen = event.getScreen();
        if (Minecraft.getInstance().screen != screen) return;
        for (var widget : screen.children()) {
            if (widget instanceof PanelSelectableEditBox<?, ?> editor
                    && editor.mouseClicked(event.getMouseX(), event.getMouseY(), event.getButton())) {
                if (screen.getFocused() != editor) screen.setFocused(editor);
                // Marking the screen as dragging while the editor is focused lets later drag and
                // release events reach the editor.
                screen.setDragging(true);
                event.setCanceled(true);
                return;
            }
        }
    }
}
