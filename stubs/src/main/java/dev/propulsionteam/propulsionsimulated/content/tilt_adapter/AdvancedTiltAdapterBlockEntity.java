// Stand-in for Propulsion: the advanced tilt adapter, a tilt adapter of its own block.
package dev.propulsionteam.propulsionsimulated.content.tilt_adapter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AdvancedTiltAdapterBlockEntity extends TiltAdapterBlockEntity {
    public AdvancedTiltAdapterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
