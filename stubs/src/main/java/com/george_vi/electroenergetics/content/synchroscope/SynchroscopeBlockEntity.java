// Stand-in for Electro Energetics: the synchroscope, with the phase offset between its two circuits and whether both are connected.
package com.george_vi.electroenergetics.content.synchroscope;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SynchroscopeBlockEntity extends SmartBlockEntity {
    protected double phaseOffset;
    protected boolean validConnection;

    public SynchroscopeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void measure(double phaseOffset, boolean validConnection) {
        this.phaseOffset = phaseOffset;
        this.validConnection = validConnection;
    }
}
