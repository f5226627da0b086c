// Stand-in for Aeronautics: the hot air burner (adjustable burner), whose scroll value hotAirAmountBehaviour runs from 5 up to the server config's burner maximum.
package dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import dev.eriksonn.aeronautics.config.AeroConfig;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HotAirBurnerBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour hotAirAmountBehaviour;

    public HotAirBurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        hotAirAmountBehaviour = new ScrollValueBehaviour(Component.literal("hot air amount"), this, null).between(5, AeroConfig.server().blocks.hotAirBurnerMaxHotAir.get());
        hotAirAmountBehaviour.value = 5;
        behaviours.add(hotAirAmountBehaviour);
    }
}
