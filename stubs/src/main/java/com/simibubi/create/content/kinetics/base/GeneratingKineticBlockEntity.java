// Stand-in for Create: a kinetic block entity that makes rotation itself.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean isSource() { return true; }

    /** Re-reads the generated speed into this block's own speed. */
    public void updateGeneratedRotation() {
        setSpeed(getGeneratedSpeed());
        setChanged();
        sendData();
    }
}
