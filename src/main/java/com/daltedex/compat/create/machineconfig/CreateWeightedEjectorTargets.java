package com.daltedex.compat.create.machineconfig;

import net.minecraft.core.BlockPos;

/** Duck interface exposing a weighted ejector's pending target and trajectory cache. */
public interface CreateWeightedEjectorTargets {
    /**
     * Implemented on the weighted ejector so its pending target can be set and its cached
     * trajectory reset after a change.
     */
    boolean dalteDex$hasFlyingItems();
    BlockPos dalteDex$getPendingTarget();
    void dalteDex$setPendingTarget(BlockPos target);
    void dalteDex$resetTrajectoryCache();
}
