/*
 * Adds a queue of replacement interaction points to each Create mechanical arm and applies it only
 * when the arm is idle. Callers store a list through the CreateMechanicalArmPendingTargets
 * methods; at the end of each server tick, once the arm is searching for inputs with an empty
 * hand, the list becomes its interaction-point tag and the queue is cleared. The queue is saved to
 * and loaded from disk data but never sent in client packets. On client sync, the arm is made to
 * rebuild its points as soon as the new tag is read.
 */
package com.daltedex.mixin;

import com.daltedex.compat.create.machineconfig.CreateMechanicalArmPendingTargets;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ArmBlockEntity.class)
abstract class CreateMechanicalArmQueueMixin implements CreateMechanicalArmPendingTargets {

    @Unique
    private ListTag dalteDex$pendingInteractionPoints = new ListTag();

    @Unique
    private boolean dalteDex$hasPendingInteractionPoints;

    @Override
    public ListTag dalteDex$getPendingInteractionPoints() {
        // Returns a copy, so callers cannot change the queued list by editing the result.
        return dalteDex$pendingInteractionPoints.copy();
    }

    @Override
    public void dalteDex$setPendingInteractionPoints(ListTag points) {
        // A null argument queues an empty list, which still sets the flag and so clears the arm's
        // points when applied.
        dalteDex$pendingInteractionPoints = points == null ? new ListTag() : points.copy();
        dalteDex$hasPendingInteractionPoints = true;
    }

    @Override
    public boolean dalteDex$hasPendingInteractionPoints() {
        return dalteDex$hasPendingInteractionPoints;
    }

    @Override
    public void dalteDex$clearPendingInteractionPoints() {
        dalteDex$pendingInteractionPoints = new ListTag();
        dalteDex$hasPendingInteractionPoints = false;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void dalteDex$applyPendingInteractionPoints(CallbackInfo ci) {
        ArmBlockEntity arm = (ArmBlockEntity) (Object) this;
        // Client copies of the arm never apply the queue; the server applies it and sends the
        // result.
        if (!(arm.getLevel() instanceof ServerLevel)
                || !dalteDex$hasPendingInteractionPoints) {
            return;
        }

        CreateMechanicalArmAccessor accessor = (CreateMechanicalArmAccessor) arm;
        // Swapping targets while the arm carries an item or is in another phase could strand the
        // item, so the queue waits until the arm is back in SEARCH_INPUTS with an empty hand.
        if (accessor.dalteDex$getPhase() != ArmBlockEntity.Phase.SEARCH_INPUTS
                || !accessor.dalteDex$getHeldItem().isEmpty()) {
            return;
        }

        // The new tag is installed, the rebuild flag set and the chased index reset to 0 so the
        // arm starts from the first new point; then the queue is cleared, the block marked for
        // saving and the change sent to clients.
        accessor.dalteDex$setInteractionPointTag(dalteDex$pendingInteractionPoints.copy());
        accessor.dalteDex$setUpdateInteractionPoints(true);
        accessor.dalteDex$setChasedPointIndex(0);
        dalteDex$clearPendingInteractionPoints();
        arm.setChanged();
        arm.sendData();
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void dalteDex$savePendingInteractionPoints(CompoundTag tag, HolderLookup.Provider registries,
                                                        boolean clientPacket, CallbackInfo ci) {
        // Only disk writes carry the queue, and nothing is written when no queue is set, so a
        // missing key means no pending points.
        if (clientPacket || !dalteDex$hasPendingInteractionPoints) {
            return;
        }

        tag.put("AFNPendingInteractionPoints", dalteDex$pendingInteractionPoints.copy());
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void dalteDex$loadPendingInteractionPoints(CompoundTag tag, HolderLookup.Provider registries,
                                                        boolean clientPacket, CallbackInfo ci) {
        if (clientPacket) {
            return;
        }

        // A stored list restores the queue and its flag; no list means none was saved, so any
        // stale queue is cleared.
        if (tag.contains("AFNPendingInteractionPoints", Tag.TAG_LIST)) {
            dalteDex$pendingInteractionPoints = tag.getList("AFNPendingInteractionPoints", Tag.TAG_COMPOUND);
            dalteDex$hasPendingInteractionPoints = true;
        } else {
            dalteDex$clearPendingInteractionPoints();
        }
    }

    /**
     * Runs right after read assigns interactionPointTag, so the rebuild uses the newly received
     * tag.
     */
    @Inject(method = "read",
            at = @At(value = "FIELD",
                    target = "Lcom/simibubi/create/content/kinetics/mechanicalArm/ArmBlockEntity;" +
                            "interactionPointTag:Lnet/minecraft/nbt/ListTag;",
                    opcode = org.objectweb.asm.Opcodes.PUTFIELD,
                    shift = At.Shift.AFTER))
    private void dalteDex$refreshClientInteractionPoints(CompoundTag tag, HolderLookup.Provider registries,
                                                          boolean clientPacket, CallbackInfo ci) {
        // Only client packets trigger the immediate rebuild; disk loads rely on the arm's own
        // update flag.
        if (!clientPacket) {
            return;
        }

        ArmBlockEntity arm = (ArmBlockEntity) (Object) this;
        CreateMechanicalArmAccessor accessor = (CreateMechanicalArmAccessor) arm;
        accessor.dalteDex$setUpdateInteractionPoints(true);
        accessor.dalteDex$initInteractionPoints();
    }
}
