// Stand-in for Offroad: the wheel mount, whose scroll value strength holds its suspension strength.
package dev.ryanhcode.offroad.content.blocks.wheel_mount;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WheelMountBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour strength;

    public WheelMountBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        strength = new ScrollValueBehaviour(Component.literal("suspension strength"), this, null).between(5, 180);
        strength.value = 50;
        behaviours.add(strength);
    }
}
