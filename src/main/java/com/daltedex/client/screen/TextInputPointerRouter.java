/*
 * Lets a screen forward left-button drags and releases to the first child, in children order, that
 * is a single- or multi-line edit box selecting with the pointer. Each method returns false for
 * other buttons or when no editor is selecting, so the caller can fall back to its own handling.
 */
package com.daltedex.client.screen;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

/** Routes left-button drag and release events to a text field that is currently selecting with the pointer. */
final class TextInputPointerRouter {
    private TextInputPointerRouter() {
    }

    static boolean drag(Screen screen, double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        GuiEventListener editor = activeEditor(screen);
        if (editor == null) return false;
        // The drag is forwarded whatever the pointer's position, so a selection continues after
        // the pointer leaves the editor.
        editor.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        return true;
    }

    static boolean release(Screen screen, double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        GuiEventListener editor = activeEditor(screen);
        if (editor == null) return false;
        // Clear the screen's drag state before giving the editor the release.
        screen.setDragging(false);
        editor.mouseReleased(mouseX, mouseY, button);
        return true;
    }

    /**
     * Only the first selecting editor is returned, even if several report selecting.
     */
    private static GuiEventListener activeEditor(Screen screen) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof SelectableEditBox single && single.isPointerSelecting()
                    || child instanceof BridgeMultiLineEditBox multi && multi.isPointerSelecting()) {
                return child;
            }
        }
        return null;
    }
}
