/*
 * Watches block changes after a chunk's setBlockState returns, acting only when the block itself
 * changes, not just its properties. On the server, such a change notifies BlueprintRuntime. It
 * also notifies HiddenTerminalService with the old and new states when hidden faces exist at that
 * position.
 */
package com.daltedex.mixin;

import com.daltedex.blueprint.BlueprintRuntime;
import com.daltedex.hidden.HiddenTerminalService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class HiddenTerminalLevelChunkMixin {
    @Shadow public abstract Level getLevel();

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void dalteDex$removeDestroyedHiddenFaces(BlockPos pos, BlockState state, boolean moving,
                                                      CallbackInfoReturnable<BlockState> cir) {
        // setBlockState returns null when nothing was changed, and such calls are ignored by both
        // checks.
        BlockState previous = cir.getReturnValue();
        Level level = getLevel();
        if (previous != null && !previous.is(state.getBlock()) && level instanceof ServerLevel server)
            BlueprintRuntime.blockChanged(server, pos);
        // The faces lookup is skipped on the client and for same-block changes, such as an updated
        // block property.
        if (previous == null || previous.is(state.getBlock()) || level.isClientSide
                || !HiddenTerminalService.hasFaces(level, pos)) return;
        HiddenTerminalService.blockChanged(level, pos, previous, state);
    }
}
