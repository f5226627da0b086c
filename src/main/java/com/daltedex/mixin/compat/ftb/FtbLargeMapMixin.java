/*
 * Draws this mod's channel overlay onto the FTB Chunks large map by calling FtbMapOverlay.world at
 * the start of the screen's foreground pass, passing it the screen and the drawn area.
 */
package com.daltedex.mixin.compat.ftb;

import com.daltedex.client.xaero.FtbMapOverlay;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.ftb.mods.ftbchunks.client.gui.LargeMapScreen", remap = false)
abstract class FtbLargeMapMixin {
    /**
     * Appending FOREGROUND pins the exact overload that the gate checked before listing this
     * mixin.
     */
    @Inject(method = "drawForeground" + FtbMixinGate.FOREGROUND, at = @At("HEAD"))
    private void afn$drawChannels(GuiGraphics g, @Coerce Object theme, int x, int y, int width, int height,
            CallbackInfo cb) {
        FtbMapOverlay.world(this, g, x, y, width, height);
    }
}
