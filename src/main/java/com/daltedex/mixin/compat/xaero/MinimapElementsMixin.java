/*
 * Draws receiver markers on the Xaero minimap by hooking the minimap element renderer after its
 * per-frame setup. The shadowed fields are passed to XaeroReceiverRenderer together with the
 * render info.
 */
package com.daltedex.mixin.compat.xaero;

import com.daltedex.client.xaero.XaeroReceiverRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler",
        remap = false
)
public abstract class MinimapElementsMixin {

    /**
     * The names and types must match the target's fields exactly, which
     * XaeroMixinGate.compatibleMini checks before this mixin is enabled.
     */
    @Shadow private double ps;
    @Shadow private double pc;
    @Shadow private double zoom;
    @Shadow private float halfWView;

    /**
     * TAIL means the shadowed values are read after beforeRender has finished, so the renderer
     * sees the state that method left.
     */
    @Inject(
            method = "beforeRender",
            at = @At("TAIL"),
            require = 0
    )
    private void dalteDex$draw(
            GuiGraphics graphics,
            @Coerce Object renderInfo,
            MultiBufferSource.BufferSource bufferSource,
            CallbackInfo callback
    ) {
        XaeroReceiverRenderer.minimap(
                renderInfo, graphics,
                ps, pc, zoom, halfWView
        );
    }
}
