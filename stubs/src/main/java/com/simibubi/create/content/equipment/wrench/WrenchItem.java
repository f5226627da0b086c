// Stand-in for Create: the wrench, which turns wrenchable blocks and takes them away when sneaking.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

public class WrenchItem extends Item {
    public WrenchItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null || !player.mayBuild())
            return super.useOn(context);
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        // Blocks that are not IWrenchable fall through here. Create can still pick up blocks that
        // carry its wrench-pickup tag.
        if (!(state.getBlock() instanceof IWrenchable wrenchable))
            return super.useOn(context);
        return player.isShiftKeyDown() ? wrenchable.onSneakWrenched(state, context) : wrenchable.onWrenched(state, context);
    }
}
