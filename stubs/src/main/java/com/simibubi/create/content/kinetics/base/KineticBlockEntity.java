// Stand-in for Create: a block entity that turns at a speed, given by a source.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only a speed and a source position are kept here. Create's version also tracks stress, capacity
 * and network membership and updates them each tick.
 */
public class KineticBlockEntity extends SmartBlockEntity {
    protected float speed;
    protected BlockPos source;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public float getGeneratedSpeed() { return 0; }

    public boolean isSource() { return false; }

    public boolean hasSource() { return source != null; }

    /** Stress is the network's business; a block on its own is never over-stressed. */
    public boolean isOverStressed() { return overStressed; }

    protected boolean overStressed;

    /**
     * This stub adds nothing, while Create lists stress information in the goggle tooltip.
     */
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }

    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        compound.putFloat("Speed", speed);
        if (source != null) {
            CompoundTag sourceTag = new CompoundTag();
            sourceTag.putInt("X", source.getX());
            sourceTag.putInt("Y", source.getY());
            sourceTag.putInt("Z", source.getZ());
            compound.put("Source", sourceTag);
        }
        super.write(compound, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        speed = compound.getFloat("Speed");
        source = null;
        if (compound.contains("Source")) {
            CompoundTag tag = compound.getCompound("Source");
            source = new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z"));
        }
        super.read(compound, registries, clientPacket);
    }

    /** Replaces the block state at a position (the kinetic network update is the engine's business). */
    public static void switchToBlockState(Level world, BlockPos pos, BlockState state) {
        if (world.isClientSide) return;
        world.setBlock(pos, state, 3);
    }

    /** A speed signed for the axis direction of the given facing. */
    public static float convertToDirection(float axisSpeed, Direction d) {
        return switch (d) {
            case DOWN, NORTH, WEST -> -axisSpeed;
            default -> axisSpeed;
        };
    }
}
