/*
 * Runs each plot chunk send inside the sub-level tracking system's full sync under
 * TerminalClientSyncSecurity.forRecipient for the player being synced. The original sendChunk call
 * keeps its own arguments, and the only change is that it runs inside that player's recipient
 * scope.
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
@Mixin(targets = "dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem", remap = false)
public abstract class SableChunkRecipientMixin {

    /**
     * The wrapped operation is the sendChunk call inside sendFullSync, and argsOnly takes the
     * ServerPlayer from sendFullSync's own parameters rather than from its locals.
     */
    @WrapOperation(
            method = "sendFullSync",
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
            @Local(argsOnly = true) ServerPlayer player
    ) {
        // The original call runs inside forRecipient for this player, so the chunk's packets are
        // built within that recipient's scope.
        TerminalClientSyncSecurity.forRecipient(player, () -> {
            original.call(listener, lightEngine, chunk);
            // Returns null because the wrapped call is void and forRecipient takes a
            // value-returning callback.
            return null;
        });
    }
}
