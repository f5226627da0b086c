/*
 * Runs the plot chunk sends in ServerLevelPlot's addChunkHolder and load inside
 * TerminalClientSyncSecurity.forRecipient for the player being sent to. The send itself is
 * unchanged, and only the scope around it is added.
 */
package com.daltedex.mixin.compat;

import com.daltedex.security.TerminalClientSyncSecurity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot", remap = false)
public abstract class SablePlotChunkRecipientMixin {

    @WrapOperation(
            method = {"addChunkHolder", "load"},
            at = @At(
                    value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/plot/SubLevelPlayerChunkSender;sendChunk(Ljava/util/function/Consumer;Lnet/minecraft/world/level/lighting/LevelLightEngine;Lnet/minecraft/world/level/chunk/LevelChunk;)V",
                    remap = false
            ),
            require = 0
    )
    private void dalteDex$serializePlotChunkForRecipient(
            Consumer<Packet<? super ClientGamePacketListener>> listener,
            LevelLightEngine lightEngine,
            LevelChunk chunk,
            Operation<Void> original,
            @Local ServerPlayer player
    ) {
        // The lambda returns null only to satisfy forRecipient's value-returning callback, because
        // sendChunk is void.
        TerminalClientSyncSecurity.forRecipient(player, () -> {
            original.call(listener, lightEngine, chunk);
            return null;
        });
    }
}
