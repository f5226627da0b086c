/*
 * Runs a chain of checks at the head of Create's linked-controller bind handler and cancels the
 * packet at the first failure. Accessors read the button index and the target position from the
 * packet. Cheap bounds, player and chunk checks come first. Next, a fresh server-side raycast must
 * land on that same block. Finally, a link that carries authentication requires the player to have
 * management rights.
 */
package com.daltedex.mixin;

import com.daltedex.security.TerminalSecurity;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerBindPacket;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Validate a linked controller binding request (button, build rights, loaded chunk, looked-at
 * block and terminal access) before Create handles it.
 */
@Mixin(value = LinkedControllerBindPacket.class, remap = false)
public abstract class LinkedControllerBindPacketMixin {
    @Accessor("button") protected abstract int dalteDex$getButton();
    @Accessor("linkLocation") protected abstract BlockPos dalteDex$getLinkLocation();

    @Inject(method = "handleItem", at = @At("HEAD"), cancellable = true)
    private void dalteDex$validateBinding(ServerPlayer player, ItemStack stack, CallbackInfo ci) {
        int button = dalteDex$getButton();
        BlockPos expectedPos = dalteDex$getLinkLocation();
        // Valid buttons are 0 to 5. Shifting block coordinates right by 4 gives chunk coordinates;
        // for example, x = 37 becomes chunk 2, so a target in an unloaded chunk is rejected before
        // any block lookup.
        if (button < 0 || button >= 6 || player.isSpectator() || !player.mayBuild()
            || !player.serverLevel().getChunkSource().hasChunk(expectedPos.getX() >> 4,
                expectedPos.getZ() >> 4)) {
            ci.cancel();
            return;
        }
        // The look is recomputed on the server with the player's own interaction range, ignoring
        // fluids, so the target must really be the block the player faces.
        HitResult looked = player.pick(player.blockInteractionRange(), 0, false);
        if (!(looked instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK
                || !hit.getBlockPos().equals(expectedPos)) {
            ci.cancel();
            return;
        }

        LinkBehaviour behaviour = BlockEntityBehaviour.get(player.serverLevel(), expectedPos, LinkBehaviour.TYPE);
        // With no link behaviour at that position there is no terminal to check, so the packet
        // goes on to Create's handler.
        if (behaviour == null) return;
        if (TerminalSecurity.hasAuthentication(behaviour)
                && !TerminalSecurity.canManageTerminal(behaviour, player.getUUID())) {
            // Passing true shows the locked message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("message.create_afn.terminal_locked"), true);
            ci.cancel();
        }
    }
}
