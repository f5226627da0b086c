/*
 * Gives FTB's MapRegion a render revision counter and a gated image accessor through
 * FtbChunksTerrain.RegionImage.
 */
package com.daltedex.mixin.compat.ftb;

import com.daltedex.client.map.FtbChunksTerrain;
import com.mojang.blaze3d.platform.NativeImage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.ftb.mods.ftbchunks.client.map.MapRegion", remap = false)
abstract class FtbRegionImageMixin implements FtbChunksTerrain.RegionImage {
    @Shadow private NativeImage renderedMapImage;
    @Shadow private boolean renderingMapImage;
    @Unique private volatile long afn$revision;

    /**
     * Bumped each time afterImageRenderTask returns, so a changed revision means a newer image;
     * volatile makes the change visible to other threads.
     */
    @Inject(method = "afterImageRenderTask()V", at = @At("RETURN"))
    private void afn$publishRevision(CallbackInfo cb) { afn$revision++; }

    @Override public long afnImageRevision() { return afn$revision; }
    /**
     * Returns null until one render has finished and while another is in progress.
     */
    @Override public NativeImage afnReadyImage() {
        return afn$revision != 0L && !renderingMapImage ? renderedMapImage : null;
    }
}
