/*
 * Intercepts each typed character before the screen receives it. If the character is rewritten by
 * InputSymbols.toAscii, the original event is cancelled and the converted character is sent back
 * through the screen's own charTyped. Conversion applies only when the screen is the active one,
 * implements Host, is configuring an AFNPanelValue module, and has a focused EditBox that accepts
 * input.
 */
package com.daltedex.compat.dashpanels.client;

import com.daltedex.compat.dashpanels.AFNPanelValue;
import com.daltedex.data.InputSymbols;

import moth.boxxed.panels.api.module.Module;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Replaces typed non-ASCII symbols with their ASCII equivalents in the focused
 * editor of an AFN panel module's configuration screen.
 */
public final class AFNPanelTextInput {
    private static boolean initialized;

    private AFNPanelTextInput() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        NeoForge.EVENT_BUS.addListener(AFNPanelTextInput::characterTyped);
    }

    private static void characterTyped(ScreenEvent.CharacterTyped.Pre event) {
        Screen screen = event.getScreen();
        if (Minecraft.getInstance().screen != screen
                || !(screen instanceof Host host)
                || !(host.afnConfiguredModule() instanceof AFNPanelValue)
                || !(screen.getFocused() instanceof EditBox editor)
                || !editor.canConsumeInput()) {
            return;
        }

        char original = event.getCodePoint();
        // Only the first character of the converted text is kept.
        char ascii = InputSymbols.toAscii(Character.toString(original)).charAt(0);
        if (original == ascii) {
            return;
        }

        // Cancelling stops the original symbol from also being inserted. The replacement keeps the
        // original modifiers, so the focused editor handles it as ordinary typing.
        event.setCanceled(true);
        screen.charTyped(ascii, event.getModifiers());
    }

    /**
     * Implemented by configuration screens to expose the module being edited, which decides
     * whether conversion applies.
     */
    public interface Host {
        Module afnConfiguredModule();
    }
}
