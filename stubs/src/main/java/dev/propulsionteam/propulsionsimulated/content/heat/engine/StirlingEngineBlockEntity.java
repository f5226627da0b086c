// Stand-in for Propulsion: the Stirling engine, a rotation source that turns while its engine is running.
package dev.propulsionteam.propulsionsimulated.content.heat.engine;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class StirlingEngineBlockEntity extends GeneratingKineticBlockEntity {
    private boolean engineActive;

    public StirlingEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isEngineActive() { return engineActive; }
    public void setEngineActive(boolean active) { engineActive = active; }
}
