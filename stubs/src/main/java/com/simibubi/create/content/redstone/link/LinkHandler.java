// Stand-in for Create: a right click on a frequency slot of a link puts (a copy of one of) the held item in the slot.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class LinkHandler {
    public static void onBlockActivated(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (player.isShiftKeyDown() || player.isSpectator() || !player.mayBuild())
            return;
        LinkBehaviour behaviour = BlockEntityBehaviour.get(event.getLevel(), event.getPos(), LinkBehaviour.TYPE);
        if (behaviour == null)
            return;
        ItemStack heldItem = event.getItemStack();
        // Only the wrench is skipped here, while Create's handler also ignores clicks made while
        // holding a linked controller.
        if (AllItems.WRENCH.isIn(heldItem))
            return;
        for (boolean first : new boolean[] { true, false }) {
            if (!behaviour.testHit(first, event.getHitVec().getLocation()))
                continue;
            if (!event.getLevel().isClientSide)
                behaviour.setFrequency(first, heldItem);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
    }
}
