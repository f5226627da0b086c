// Stand-in for Create: the right click on a link's frequency slot, which sets that slot to a copy of the held item.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class LinkHandler {
    @SubscribeEvent
    public static void onBlockActivated(PlayerInteractEvent.RightClickBlock event) {
        ItemStack held = event.getItemStack();
        if (event.getEntity().isSpectator() || held.isEmpty())
            return;
        LinkBehaviour behaviour = BlockEntityBehaviour.get(event.getLevel(), event.getPos(), LinkBehaviour.TYPE);
        if (behaviour == null)
            return;
        for (boolean first : new boolean[] {true, false}) {
            if (!behaviour.testHit(first, event.getHitVec().getLocation()))
                continue;
            if (!event.getLevel().isClientSide)
                behaviour.setFrequency(first, held);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
    }
}
