/*
 * Gives the mod read and write access to private state of Create's mechanical arm block entity:
 * its stored interaction-point list, the flag that asks it to rebuild points, its current phase,
 * held item and chased point index, plus a call to its point initializer. The queue mixin uses
 * these to swap in new targets.
 */
package com.daltedex.mixin;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;

import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ArmBlockEntity.class)
public interface CreateMechanicalArmAccessor {

    @Accessor("interactionPointTag")
    ListTag dalteDex$getInteractionPointTag();

    @Accessor("interactionPointTag")
    void dalteDex$setInteractionPointTag(ListTag pointTag);

    /**
     * Setting this to true makes the arm rebuild its interaction points from the tag on its next
     * pass.
     */
    @Accessor("updateInteractionPoints")
    void dalteDex$setUpdateInteractionPoints(boolean updateInteractionPoints);

    @Accessor("phase")
    ArmBlockEntity.Phase dalteDex$getPhase();

    @Accessor("chasedPointIndex")
    void dalteDex$setChasedPointIndex(int chasedPointIndex);

    @Accessor("heldItem")
    ItemStack dalteDex$getHeldItem();

    /**
     * Calls the arm's own initializer so points are rebuilt right away rather than waiting for the
     * arm to do it.
     */
    @Invoker("initInteractionPoints")
    void dalteDex$initInteractionPoints();
}
