/*
 * Converts an encoded arm position to a world position, used as is when absolute and otherwise as
 * an offset from origin.
 */
package com.daltedex.machineconfig;

import net.minecraft.core.BlockPos;

public final class MechanicalArmPositionCoordinates {
    private MechanicalArmPositionCoordinates() {}

    public static BlockPos toWorld(BlockPos origin, MachineConfigValue.PositionValue position, boolean absolute) {
        BlockPos encoded = new BlockPos(position.x(), position.y(), position.z());
        return absolute ? encoded : origin.offset(encoded);
    }
}
