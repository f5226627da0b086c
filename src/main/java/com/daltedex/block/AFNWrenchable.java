package com.daltedex.block;

import com.simibubi.create.AllItems;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

/**
 * Wrench behaviour shared by the mod's devices: plain wrenching does nothing by default,
 * and shift-wrenching is treated as dismantling.
 */
public interface AFNWrenchable extends IWrenchable {
    /**
     * Returning PASS leaves a plain right-click with a wrench to other handlers; blocks that need
     * a wrench action override this.
     */
    @Override
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        return InteractionResult.PASS;
    }

    /**
     * True only while sneaking with Create's wrench or any item in the common wrench tag; sneaking
     * with another item or wrenching without sneaking both return false.
     */
    static boolean isDismantling(Player player, ItemStack item) {
        return player.isShiftKeyDown()
                && (AllItems.WRENCH.isIn(item) || item.is(Tags.Items.TOOLS_WRENCH));
    }
}
