// Stand-in for Create: the move, rotation and mirror applied when a contraption is placed back.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;

public class StructureTransform {
    public BlockPos offset;
    public int angle;
    public Direction.Axis rotationAxis;
    public Rotation rotation;
    public Mirror mirror;

    public StructureTransform(BlockPos offset, Direction.Axis axis, Rotation rotation, Mirror mirror) {
        this.offset = offset;
        this.rotationAxis = axis;
        this.rotation = rotation;
        this.mirror = mirror;
        this.angle = switch (rotation) {
            case CLOCKWISE_90 -> 90;
            case CLOCKWISE_180 -> 180;
            case COUNTERCLOCKWISE_90 -> 270;
            default -> 0;
        };
    }

    /** Lets a block entity turn its own data with the structure; plain block entities keep theirs. */
    public void apply(BlockEntity be) {
    }

    /** A local position mirrored, turned about the origin and moved by the offset. */
    public BlockPos apply(BlockPos localPos) {
        int x = localPos.getX(), y = localPos.getY(), z = localPos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        for (int i = 0; i < angle / 90; i++) {
            int a, b;
            switch (rotationAxis) {
                case X -> { a = y; b = z; y = -b; z = a; }
                case Z -> { a = x; b = y; x = -b; y = a; }
                default -> { a = x; b = z; x = -b; z = a; }
            }
        }
        return new BlockPos(x, y, z).offset(offset);
    }

    public Direction mirrorFacing(Direction facing) {
        if (mirror == null) return facing;
        return switch (mirror) {
            case LEFT_RIGHT -> facing.getAxis() == Direction.Axis.Z ? facing.getOpposite() : facing;
            case FRONT_BACK -> facing.getAxis() == Direction.Axis.X ? facing.getOpposite() : facing;
            default -> facing;
        };
    }

    /** Turns a facing by this transform's angle about its axis (only the vertical axis turns horizontal facings). */
    public Direction rotateFacing(Direction facing) {
        // A non-vertical axis leaves every facing unchanged in this stub, unlike Create, which
        // turns facings about X and Z too.
        if (rotationAxis != Direction.Axis.Y || facing.getAxis() == Direction.Axis.Y) return facing;
        for (int i = 0; i < angle / 90; i++) facing = facing.getClockWise();
        return facing;
    }
}
