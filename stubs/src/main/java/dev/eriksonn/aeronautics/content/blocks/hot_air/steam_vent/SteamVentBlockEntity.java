// Stand-in for Aeronautics: the steam vent, whose one scroll value holds its steam amount.
package dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SteamVentBlockEntity extends SmartBlockEntity {
    public ScrollValueBehaviour steamAmount;

    public SteamVentBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        steamAmount = new ScrollValueBehaviour(Component.literal("steam amount"), this, null).between(0, 100000);
        steamAmount.value = 0;
        behaviours.add(steamAmount);
    }
}
