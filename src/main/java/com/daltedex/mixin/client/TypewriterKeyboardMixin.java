/*
 * Offers main-window key events to TypewriterInput and cancels vanilla handling for any key it
 * claims, clearing the key mapping on release.
 */
package com.daltedex.mixin.client;

import com.daltedex.client.TypewriterInput;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Lets the typewriter consume key presses before vanilla handles them.
@Mixin(KeyboardHandler.class)
abstract class TypewriterKeyboardMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void dalteDex$typewriter(
        long window, int key, int scan, int action, int mods, CallbackInfo callback
    ) {
        // Keys from other windows, or keys TypewriterInput does not claim, go on to vanilla
        // unchanged; the scan code and modifiers are not passed to the typewriter.
        if (window != Minecraft.getInstance().getWindow().getWindow()
            || !TypewriterInput.key(key, action)) {
            return;
        }
        // 0 is a key release
        if (action == 0) {
            // The cancelled vanilla handler would have released this mapping, so it is cleared
            // here so the key does not stay held.
            KeyMapping.set(InputConstants.getKey(key, scan), false);
        }
        callback.cancel();
    }
}
