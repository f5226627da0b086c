// Stand-in for Catnip: angle arithmetic for directions.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public class AngleHelper {
    public static float horizontalAngle(Direction facing) {
        return switch (facing) {
            case NORTH -> 180;
            case EAST -> 90;
            case WEST -> 270;
            default -> 0;
        };
    }
}
