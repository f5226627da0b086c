// Stand-in for Electro Energetics: the fuse, with the amperage it is set to blow at.
package com.george_vi.electroenergetics.content.fuse;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FuseBlockEntity extends SmartBlockEntity {
    protected double setAmperage = 10;

    public FuseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void setRating(double amperage) { this.setAmperage = amperage; }
}
