/*
 * Mixin accessor exposing the private render state shards of a RenderType.CompositeState, one
 * getter per shard field. Paired with the composite render type accessor, it lets code read back
 * the full state an existing render type was built from.
 */
package com.daltedex.mixin.client;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface BridgeScreenCompositeStateAccessor {
    /**
     * Typed as EmptyTextureStateShard, the common supertype of the texture shards, so any texture
     * setup can be returned.
     */
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard dalteDex$screenTextureState();

    @Accessor("shaderState")
    RenderStateShard.ShaderStateShard dalteDex$screenShaderState();

    @Accessor("transparencyState")
    RenderStateShard.TransparencyStateShard dalteDex$screenTransparencyState();

    @Accessor("cullState")
    RenderStateShard.CullStateShard dalteDex$screenCullState();

    @Accessor("lightmapState")
    RenderStateShard.LightmapStateShard dalteDex$screenLightmapState();

    @Accessor("overlayState")
    RenderStateShard.OverlayStateShard dalteDex$screenOverlayState();

    @Accessor("outputState")
    RenderStateShard.OutputStateShard dalteDex$screenOutputState();

    @Accessor("texturingState")
    RenderStateShard.TexturingStateShard dalteDex$screenTexturingState();

    @Accessor("lineState")
    RenderStateShard.LineStateShard dalteDex$screenLineState();

    @Accessor("colorLogicState")
    RenderStateShard.ColorLogicStateShard dalteDex$screenColorLogicState();
}
