package com.daltedex.client;

import com.daltedex.client.screen.BridgeMultiLineEditBox;
import com.daltedex.client.screen.SelectableEditBox;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Shared text-input behaviour for AFN client surfaces. */
@EventBusSubscriber(modid = "create_afn", value = Dist.CLIENT)
public final class AFNTextInput {
    private AFNTextInput() {}

    /** Let the focused text field consume a key and suppress parent shortcuts. */
    public static boolean consumeKeyPressed(Screen screen, int key, int scanCode, int modifiers) {
        // Escape is always left to the screen so it can close even while a
        // text field is focused.
        if (key == 256) return false;
        GuiEventListener focused = screen.getFocused();
        // A single-line box only claims the key while focused and active; if it does not handle
        // the key, canConsumeInput still keeps plain typing from triggering screen shortcuts.
        if (focused instanceof EditBox input && input.isFocused() && input.isActive()) {
            return input.keyPressed(key, scanCode, modifiers) || input.canConsumeInput();
        }
        // The multi-line box is handled whenever it holds focus, with no focus or active check.
        if (focused instanceof BridgeMultiLineEditBox input) {
            return input.keyPressed(key, scanCode, modifiers) || input.canConsumeInput();
        }
        return false;
    }

    public static boolean hasClipboardModifier(int modifiers) {
        // Chords with Shift (1) or Alt (4), such as Control+Shift+A/C/V/X, are
        // left to the text field as editing chords instead of forcing
        // replace/copy/paste/cut.
        if ((modifiers & 5) != 0) return false;
        // Control (2), or Command (8) on macOS.
        return (modifiers & 2) != 0
                || (Minecraft.ON_OSX && (modifiers & 8) != 0);
    }

    /**
     * True only for A, C, V or X with a plain Control (or Command on macOS) and no Shift or Alt.
     */
    public static boolean isClipboardShortcut(int key, int modifiers) {
        return (key == InputConstants.KEY_A || key == InputConstants.KEY_C
                || key == InputConstants.KEY_V || key == InputConstants.KEY_X)
                && hasClipboardModifier(modifiers);
    }

    /**
     * Runs at highest priority so a focused AFN text field sees the clipboard chord before other
     * handlers can claim it as a shortcut.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void forwardClipboardShortcut(ScreenEvent.KeyPressed.Pre event) {
        if (!isClipboardShortcut(event.getKeyCode(), event.getModifiers())) return;
        Screen screen = event.getScreen();
        // Only SelectableEditBox and BridgeMultiLineEditBox are forwarded; other widgets keep
        // their usual clipboard handling.
        if (!(screen.getFocused() instanceof AbstractWidget input) || !input.isActive()
                || !input.isFocused()
                || !(input instanceof SelectableEditBox
                || input instanceof BridgeMultiLineEditBox)) return;
        // The event is cancelled only when the screen actually handled the key, so unhandled
        // chords continue normally.
        if (screen.keyPressed(event.getKeyCode(), event.getScanCode(), event.getModifiers())) {
            event.setCanceled(true);
        }
    }

    public static void copy(String selected, String fallback) {
        // With no selection the fallback text is copied; when both are empty the clipboard is left
        // unchanged.
        String text = selected.isEmpty() ? fallback : selected;
        if (!text.isEmpty()) Minecraft.getInstance().keyboardHandler.setClipboard(text);
    }

    public static String clipboard() {
        return Minecraft.getInstance().keyboardHandler.getClipboard();
    }
}
