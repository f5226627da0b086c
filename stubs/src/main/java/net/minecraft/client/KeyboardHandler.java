// Stand-in for Minecraft's keyboard handler: the clipboard text is kept; key events reach the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
    private final Minecraft minecraft;
    /**
     * The clipboard is only this field, not the system clipboard as in Minecraft.
     */
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }

    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyDown(key, action != 0);
        if (minecraft.screen != null) {
            if (action == 0) {
                minecraft.screen.keyReleased(key, scanCode, modifiers);
            } else {
                minecraft.screen.keyPressed(key, scanCode, modifiers);
            }
        } else if (action != 0) {
            KeyMapping.click(InputConstants.getKey(key, scanCode));
        }
        KeyMapping.set(InputConstants.getKey(key, scanCode), action != 0);
    }

    public void charTyped(long window, int codePoint, int modifiers) {
        // Non-BMP code points are dropped, unlike Minecraft.
        if (minecraft.screen != null && Character.isBmpCodePoint(codePoint)) {
            minecraft.screen.charTyped((char) codePoint, modifiers);
        }
    }
}
