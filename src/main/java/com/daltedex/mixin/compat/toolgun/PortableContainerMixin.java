/*
 * Wraps the portable structure container's capture and placement methods so each original call
 * runs inside an open ContainerTerminalTransfer, which try-with-resources closes even when the
 * call throws. Both capture routes open it with true and placement opens it with false. Because
 * the target is @Pseudo and every wrap uses require = 0, the mixin is skipped without error when
 * the other mod or one of these methods is absent.
 */
package com.daltedex.mixin.compat.toolgun;

import com.daltedex.compat.toolgun.ContainerTerminalTransfer;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.enxv.aeronauticsstructuretool.PortableStructureContainerItem", remap = false)
abstract class PortableContainerMixin {
    @WrapMethod(method = "captureIntoItem", require = 0)
    private void dalteDex$capture(ServerLevel level, UseOnContext context, ItemStack stack, Operation<Void> operation) {
        try (ContainerTerminalTransfer ignored = new ContainerTerminalTransfer(true)) {
            operation.call(level, context, stack);
        }
    }

    /**
     * The timed vehicle capture gets the same wrapping as captureIntoItem, so both capture routes
     * open the transfer the same way.
     */
    @WrapMethod(method = "captureVehicle", require = 0)
    private void dalteDex$timedCapture(
            ServerLevel level, ServerPlayer player, ItemStack stack, ServerSubLevel root,
            List<ServerSubLevel> descendants, long selectedBlocks, double elapsedSeconds,
            Operation<Void> operation) {
        try (ContainerTerminalTransfer ignored = new ContainerTerminalTransfer(true)) {
            operation.call(level, player, stack, root, descendants, selectedBlocks, elapsedSeconds);
        }
    }

    @WrapMethod(method = "placeStoredBlueprint", require = 0)
    private void dalteDex$place(ServerLevel level, UseOnContext context, ItemStack stack, Operation<Void> operation) {
        try (ContainerTerminalTransfer transfer = new ContainerTerminalTransfer(false)) {
            operation.call(level, context, stack);
            // Reached only when the original placement returns normally; if it throws, the
            // transfer is still closed but placed() is not called.
            transfer.placed();
        }
    }
}
