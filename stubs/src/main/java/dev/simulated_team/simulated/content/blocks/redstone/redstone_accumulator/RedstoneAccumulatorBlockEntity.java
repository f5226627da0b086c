// Stand-in for Simulated: the redstone accumulator, whose one scroll value holds its delay in ticks.
package dev.simulated_team.simulated.content.blocks.redstone.redstone_accumulator;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RedstoneAccumulatorBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour delay;

    public RedstoneAccumulatorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        delay = new ScrollValueBehaviour(Component.literal("delay"), this, null).between(2, 72000);
        delay.value = 2;
        behaviours.add(delay);
    }
}
