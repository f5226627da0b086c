// Stand-in for Simulated: the redstone inductor, whose one scroll value holds its delay in ticks.
package dev.simulated_team.simulated.content.blocks.redstone.redstone_inductor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RedstoneInductorBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour delay;

    public RedstoneInductorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        delay = new ScrollValueBehaviour(Component.literal("delay"), this, null).between(0, 72000);
        delay.value = 0;
        behaviours.add(delay);
    }
}
