// Stand-in for Simulated: the torsion spring: its scroll value angleInput holds the maximum angle; sequencedAngleLimit is the sequencer's limit, below 0 when no sequencer drives it.
package dev.simulated_team.simulated.content.blocks.torsion_spring;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TorsionSpringBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour angleInput;
    public double sequencedAngleLimit = -1;

    public TorsionSpringBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        angleInput = new ScrollValueBehaviour(Component.literal("max angle"), this, null).between(1, 360);
        angleInput.value = 90;
        behaviours.add(angleInput);
    }
}
