// Stand-in for Create: the deployer's block entity, with its punch/use mode and filter.
package com.simibubi.create.content.kinetics.deployer;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only the mode and filter are kept here. Create's deployer also holds its fake player, held item,
 * extension state and timer.
 */
public class DeployerBlockEntity extends KineticBlockEntity {
    enum Mode {
        PUNCH, USE
    }

    protected Mode mode = Mode.USE;
    protected FilteringBehaviour filtering;

    public DeployerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        filtering = new FilteringBehaviour(this, null);
        behaviours.add(filtering);
    }

    public void changeMode() {
        mode = mode == Mode.PUNCH ? Mode.USE : Mode.PUNCH;
        setChanged();
        sendData();
    }

    @Override
    protected void write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        compound.putString("Mode", mode.name());
        super.write(compound, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket) {
        mode = compound.contains("Mode") ? Mode.valueOf(compound.getString("Mode")) : Mode.USE;
        super.read(compound, registries, clientPacket);
    }
}
