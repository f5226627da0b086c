// Stand-in for Simulated: the swivel bearing, whose one scroll option holds its locking mode (0 locked always .. 3 unlocked always).
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SwivelBearingBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour lockingMode;

    public SwivelBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        lockingMode = new ScrollValueBehaviour(Component.literal("locking"), this, null).between(0, 3);
        lockingMode.value = 1;
        behaviours.add(lockingMode);
    }
}
