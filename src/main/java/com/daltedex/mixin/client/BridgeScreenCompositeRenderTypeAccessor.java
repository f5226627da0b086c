/*
 * Mixin accessor reading the private composite state of RenderType's inner CompositeRenderType
 * class, which is targeted by name.
 */
package com.daltedex.mixin.client;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public interface BridgeScreenCompositeRenderTypeAccessor {
    @Accessor("state")
    RenderType.CompositeState dalteDex$screenCompositeState();
}
