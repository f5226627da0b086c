// Stand-in for Simulated: the laser pointer, whose scroll value range runs from 1 up to the server config's laser pointer range.
package dev.simulated_team.simulated.content.blocks.lasers.laser_pointer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import dev.simulated_team.simulated.service.SimConfigService;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class LaserPointerBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour range;

    public LaserPointerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        range = new ScrollValueBehaviour(Component.literal("range"), this, null).between(1, SimConfigService.INSTANCE.server().blocks.laserPointerRange.get());
        range.value = SimConfigService.INSTANCE.server().blocks.laserPointerRange.get();
        behaviours.add(range);
    }
}
