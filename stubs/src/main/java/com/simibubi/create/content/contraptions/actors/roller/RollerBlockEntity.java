// Stand-in for Create: the mechanical roller's block entity, with its paving mode (an option index) and fill material filter.
package com.simibubi.create.content.contraptions.actors.roller;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class RollerBlockEntity extends SmartBlockEntity {
    public FilteringBehaviour filtering;
    /** Tunnel pave, straight fill, wide fill (0..2). */
    public ScrollValueBehaviour mode;

    public RollerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        filtering = new FilteringBehaviour(this, null);
        behaviours.add(filtering);
        // Create builds this mode as an option behaviour over its roller modes; this stub uses a
        // plain value limited to 0..2 as the option index and passes no slot placement.
        mode = new ScrollValueBehaviour(Component.translatable("create.contraptions.roller_mode"), this, null);
        mode.between(0, 2);
        behaviours.add(mode);
    }
}
