// Stand-in for Create: a behaviour that reaches the item handler of an adjacent block.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public abstract class CapManipulationBehaviourBase<T, S extends CapManipulationBehaviourBase<?, ?>> extends BlockEntityBehaviour {
    protected InterfaceProvider target;
    protected boolean simulateNext;
    protected boolean bypassSided;

    public CapManipulationBehaviourBase(SmartBlockEntity be, InterfaceProvider target) {
        super(be);
        this.target = target;
    }

    @SuppressWarnings("unchecked")
    public S bypassSidedness() {
        bypassSided = true;
        return (S) this;
    }

    @SuppressWarnings("unchecked")
    /** The handler found at the target, or null when there is none. */
    protected T targetCapability;

    public boolean hasInventory() { return targetCapability != null; }

    public T getInventory() { return targetCapability; }

    /** Looks up the handler on the block the target face points to. */
    public void findNewCapability() {
        net.minecraft.world.level.Level world = getWorld();
        if (world == null) { targetCapability = null; return; }
        BlockFace face = target.getTarget(world, getPos(), blockEntity.getBlockState());
        targetCapability = lookUp(world, face.getPos(), face.getFace().getOpposite());
    }

    protected abstract T lookUp(net.minecraft.world.level.Level world, BlockPos pos, Direction side);

    @Override
    public void initialize() {
        super.initialize();
        findNewCapability();
    }

    @Override
    public void onNeighborChanged(BlockPos neighborPos) {
        // Looks up again on any neighbour change; Create does so only when the changed block is
        // the target.
        findNewCapability();
    }

    @FunctionalInterface
    public interface InterfaceProvider {
        static InterfaceProvider towardBlockFacing() {
            return (w, p, s) -> new BlockFace(p, facingOf(s));
        }

        static InterfaceProvider oppositeOfBlockFacing() {
            return (w, p, s) -> new BlockFace(p, facingOf(s).getOpposite());
        }

        private static Direction facingOf(BlockState state) {
            if (state.hasProperty(BlockStateProperties.FACING)) return state.getValue(BlockStateProperties.FACING);
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            return Direction.DOWN;
        }

        BlockFace getTarget(net.minecraft.world.level.Level world, BlockPos pos, BlockState blockState);
    }

    /** A block position and one of its faces; the target block is the one the face points to. */
    public record BlockFace(BlockPos pos, Direction face) {
        public BlockPos getPos() { return pos.relative(face); }
        public Direction getFace() { return face; }
    }
}
