/*
 * Adds a pending launch target to Create's ejector block entity, which other code reaches through
 * the CreateWeightedEjectorTargets interface. At the end of every tick,
 * WeightedEjectorConfigAdapter tries to apply that target. The interface also reports whether
 * launched items are still listed, and can reset the shadowed early-target, tracked-item and
 * scan-cooldown fields. The pending target is saved with the block entity but never sent in or
 * read from client packets.
 */
package com.daltedex.mixin;

import com.daltedex.DalteDex;
import com.daltedex.compat.create.machineconfig.CreateWeightedEjectorTargets;
import com.daltedex.compat.create.machineconfig.WeightedEjectorConfigAdapter;
import com.daltedex.machineconfig.MachineConfigResult;
import com.simibubi.create.content.logistics.depot.EjectorBlockEntity;

import java.util.List;

import net.createmod.catnip.data.IntAttached;
import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EjectorBlockEntity.class)
abstract class CreateWeightedEjectorTargetsMixin implements CreateWeightedEjectorTargets {
    @Shadow List<IntAttached<ItemStack>> launchedItems;
    @Shadow Pair<Vec3, BlockPos> earlyTarget;
    @Shadow float earlyTargetTime;
    @Shadow ItemStack trackedItem;
    @Shadow int scanCooldown;

    /**
     * Null means no target is waiting; it is set through the interface and restored by the read
     * hook.
     */
    @Unique
    private BlockPos dalteDex$pendingTarget;

    @Override
    public boolean dalteDex$hasFlyingItems() {
        // True while the ejector's launched-item list holds any entry.
        return !launchedItems.isEmpty();
    }

    @Override
    public BlockPos dalteDex$getPendingTarget() {
        return dalteDex$pendingTarget;
    }

    @Override
    public void dalteDex$setPendingTarget(BlockPos target) {
        // Stores an immutable copy, so a mutable position passed in cannot change the target
        // afterwards; passing null clears it.
        dalteDex$pendingTarget = target == null ? null : target.immutable();
    }

    @Override
    public void dalteDex$resetTrajectoryCache() {
        // All four cached fields go back to their empty or zero values together, so no part of an
        // earlier target's state survives the reset.
        earlyTarget = null;
        earlyTargetTime = 0f;
        trackedItem = null;
        scanCooldown = 0;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void dalteDex$applyPendingTarget(CallbackInfo ci) {
        EjectorBlockEntity ejector = (EjectorBlockEntity) (Object) this;
        // A null result, or any outcome other than REJECTED, passes silently; only a rejection is
        // logged, with the ejector position and the result's summary.
        MachineConfigResult result = WeightedEjectorConfigAdapter.applyPendingTarget(ejector);
        if (result != null && result.outcome() == MachineConfigResult.Outcome.REJECTED)
            DalteDex.LOGGER.warn("Pending ejector target at {} rejected: {}", ejector.getBlockPos(), result.summary());
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void dalteDex$savePendingTarget(CompoundTag tag, HolderLookup.Provider registries,
                                             boolean clientPacket, CallbackInfo ci) {
        // Only full saves carry the key; a client packet or a null target writes nothing, so the
        // key is simply absent.
        if (!clientPacket && dalteDex$pendingTarget != null)
            tag.putIntArray("AFNPendingTarget", new int[]{dalteDex$pendingTarget.getX(),
                    dalteDex$pendingTarget.getY(), dalteDex$pendingTarget.getZ()});
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void dalteDex$loadPendingTarget(CompoundTag tag, HolderLookup.Provider registries,
                                             boolean clientPacket, CallbackInfo ci) {
        // Client packets leave the field as it was, matching the write side, which never includes
        // it.
        if (clientPacket) return;
        // A missing key yields an empty array from getIntArray.
        int[] target = tag.getIntArray("AFNPendingTarget");
        // Any length but three clears the target: an absent key gives length 0 and null, while
        // [10, 64, -3] gives BlockPos(10, 64, -3).
        dalteDex$pendingTarget = target.length == 3 ? new BlockPos(target[0], target[1], target[2]) : null;
    }
}
