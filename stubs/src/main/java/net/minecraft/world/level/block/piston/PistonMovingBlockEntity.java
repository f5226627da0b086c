// Stand-in for Minecraft: the block entity of a block in piston motion, keeping the moved state.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's piston block entity, this type is not registered, and the entity keeps no
 * progress, never ticks and saves nothing.
 */
public class PistonMovingBlockEntity extends BlockEntity {
    public static final BlockEntityType<PistonMovingBlockEntity> TYPE =
            BlockEntityType.Builder.<PistonMovingBlockEntity>of((p, s) -> new PistonMovingBlockEntity(p, s, s, Direction.NORTH, false, false)).build(null);

    private final BlockState movedState;
    private final Direction direction;
    private final boolean extending;
    private final boolean isSourcePiston;

    public PistonMovingBlockEntity(BlockPos pos, BlockState blockState, BlockState movedState, Direction direction, boolean extending, boolean isSourcePiston) {
        super(TYPE, pos, blockState);
        this.movedState = movedState;
        this.direction = direction;
        this.extending = extending;
        this.isSourcePiston = isSourcePiston;
    }

    public BlockState getMovedState() {
        return movedState;
    }

    public Direction getDirection() {
        return direction;
    }

    public boolean isExtending() {
        return extending;
    }

    public boolean isSourcePiston() {
        return isSourcePiston;
    }
}
