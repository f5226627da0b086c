// Stand-in for Aeronautics: the propeller bearing, whose scroll option thrustDirectionOption holds its thrust direction (0 right-handed, 1 left-handed).
package dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PropellerBearingBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour thrustDirectionOption;

    public PropellerBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        thrustDirectionOption = new ScrollValueBehaviour(Component.literal("thrust direction"), this, null).between(0, 1);
        thrustDirectionOption.value = 0;
        behaviours.add(thrustDirectionOption);
    }
}
