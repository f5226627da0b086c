/*
 * Mixin invoker that makes GameRenderer's field-of-view calculation callable from outside, with
 * camera, partial tick and flag passed straight through.
 */
package com.daltedex.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes vanilla's {@code getFov(Camera, float, boolean)}.
 */
@Mixin(GameRenderer.class)
public interface BridgeMapFovAccessor {
    @Invoker("getFov")
    double dalteDex$mapFov(Camera camera, float partialTick, boolean changingFov);
}
