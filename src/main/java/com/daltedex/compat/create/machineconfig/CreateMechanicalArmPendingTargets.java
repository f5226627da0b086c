package com.daltedex.compat.create.machineconfig;

import net.minecraft.nbt.ListTag;

/** Access to a mechanical arm's pending interaction points. */
public interface CreateMechanicalArmPendingTargets {
    /**
     * Implemented on the mechanical arm so pending interaction points can be read, replaced,
     * tested or cleared from outside it.
     */
    ListTag dalteDex$getPendingInteractionPoints();
    void dalteDex$setPendingInteractionPoints(ListTag tags);
    boolean dalteDex$hasPendingInteractionPoints();
    void dalteDex$clearPendingInteractionPoints();
}
