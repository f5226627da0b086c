/*
 * Draws receiver markers on the Xaero world map by hooking the start of its element render pass.
 * Xaero-specific parameter types are taken as @Coerce Object, so this class compiles without those
 * types, and XaeroMixinGate enables it only when the exact render descriptor is present.
 */
package com.daltedex.mixin.compat.xaero;

import com.daltedex.client.xaero.XaeroReceiverRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "xaero.map.element.MapElementRenderHandler",
        remap = false
)
public abstract class WorldMapElementsMixin {

    /**
     * HEAD runs before Xaero draws its own elements; require = 0 lets a missing method pass
     * without failing the load.
     */
    @Inject(
            method = "render",
            at = @At("HEAD"),
            require = 0
    )
    private void dalteDex$draw(
            @Coerce Object guiMap,
            GuiGraphics graphics,
            MultiBufferSource.BufferSource bufferSource,
            @Coerce Object multiTextureRenderTypeRendererProvider,
            double originX, double originZ, int mouseX, int mouseY,
            double centerX, double centerZ,
            double scaleX, double scaleY, double globalScale,
            float partialTick,
            boolean special,
            @Coerce Object hoveredElement,
            Minecraft minecraft,
            float scale,
            CallbackInfoReturnable<Object> callback
    ) {
        // Only scaleX is passed as the scale, along with the map origin, mouse position and view
        // center the renderer needs.
        XaeroReceiverRenderer.world(
                guiMap, graphics,
                originX, originZ,
                mouseX, mouseY,
                centerX, centerZ, scaleX
        );
    }
}
