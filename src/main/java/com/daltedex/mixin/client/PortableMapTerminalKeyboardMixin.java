/*
 * Lets portable map terminal input claim key events from the main game window before vanilla
 * handles them. A claimed event is cancelled, and on release the key's mapping is cleared.
 */
package com.daltedex.mixin.client;

import com.daltedex.client.PortableMapTerminalInput;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
abstract class PortableMapTerminalKeyboardMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void dalteDex$terminalChannelKey(long window, int key, int scanCode, int action, int modifiers,
                                              CallbackInfo callback) {
        if (window != Minecraft.getInstance().getWindow().getWindow()) {
            return;
        }
        // The channel handler is asked first. Because of the short-circuit, the interaction
        // handler is not called when the channel handler already consumed the key.
        if (PortableMapTerminalInput.channelKeyPressed(key, action, modifiers)
                || PortableMapTerminalInput.interactionKeyPressed(key, scanCode, action)) {
            // 0 is a key release
            if (action == 0) {
                // The skipped vanilla handler would have released this mapping, so it is cleared
                // here to avoid a stuck key.
                KeyMapping.set(InputConstants.getKey(key, scanCode), false);
            }
            callback.cancel();
        }
    }
}
