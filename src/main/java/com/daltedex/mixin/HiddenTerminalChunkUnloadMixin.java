/*
 * Before a server level unloads a chunk, tells HiddenTerminalService the chunk position so hidden
 * faces there can be detached. Levels with no faces at all skip the call.
 */
package com.daltedex.mixin;

import com.daltedex.hidden.HiddenTerminalService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class HiddenTerminalChunkUnloadMixin {
    @Inject(method = "unload", at = @At("HEAD"))
    private void dalteDex$detachUnloadedHiddenFaces(LevelChunk chunk, CallbackInfo ci) {
        ServerLevel level = (ServerLevel) (Object) this;
        if (HiddenTerminalService.hasAnyFaces(level))
            HiddenTerminalService.chunkUnloaded(level, chunk.getPos());
    }
}
