/*
 * Lets the pager quick-input claim keyboard events at the start of the game's keyboard handler,
 * before vanilla handling. Key presses and typed characters are offered to PagerQuickInput only
 * when they come from the main game window. When the pager takes an event, the vanilla handler is
 * cancelled.
 */
package com.daltedex.mixin.client;

import com.daltedex.pager.PagerQuickInput;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
abstract class PagerKeyboardHandlerMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void dalteDex$pagerKeyPress(long window, int key, int scanCode, int action, int modifiers,
                                         CallbackInfo callback) {
        // Events from any other window skip the pager and go to vanilla handling unchanged.
        if (window != Minecraft.getInstance().getWindow().getWindow()) {
            return;
        }
        if (PagerQuickInput.keyPressed(key, scanCode, action, modifiers)) {
            // 0 is a key release
            if (action == 0) {
                // Cancelling skips the vanilla release handling, so the key mapping is cleared
                // here to keep it from staying held after the pager takes the release.
                KeyMapping.set(InputConstants.getKey(key, scanCode), false);
            }
            callback.cancel();
        }
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void dalteDex$pagerCharTyped(long window, int codePoint, int modifiers, CallbackInfo callback) {
        // Character input uses the same main-window check, and the event is cancelled only when
        // the pager consumes the code point.
        if (window == Minecraft.getInstance().getWindow().getWindow() && PagerQuickInput.charTyped(codePoint)) {
            callback.cancel();
        }
    }
}
