/*
 * Handles right-clicks on mechanical presses that have a ticket die slot. Holding a die installs
 * it, and sneaking with both hands empty takes the installed die back into the inventory. The
 * event is cancelled on both sides, but only the server changes the die, and it refuses with a
 * message while the press is running.
 */
package com.daltedex.ticket;

import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "create_afn")
public final class TicketDieInteraction {
    private TicketDieInteraction() {
    }

    @SubscribeEvent
    public static void usePress(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (!player.mayBuild() || player.isSpectator()
                || !(event.getLevel().getBlockEntity(event.getPos()) instanceof MechanicalPressBlockEntity press)) {
            return;
        }
        TicketDieBehaviour die = TicketDieBehaviour.of(press);
        if (die == null) return;
        ItemStack held = event.getItemStack();
        boolean install = TicketDieBehaviour.isDie(held);
        // Requiring the main hand keeps the off-hand event from running the removal a second time.
        boolean remove = die.hasDie() && player.isShiftKeyDown() && held.isEmpty()
                && event.getHand() == InteractionHand.MAIN_HAND && player.getOffhandItem().isEmpty();
        if (!install && !remove) return;

        // Cancelling on the client as well keeps the press's normal use and the held item's own
        // use from running.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        event.setCanceled(true);
        if (event.getLevel().isClientSide) return;
        if (press.getPressingBehaviour().running) {
            player.displayClientMessage(
                    Component.translatable("gui.create_afn.ticket_workbench.press_busy"), true);
            return;
        }
        if (install) {
            // The held stack shrinks only when install succeeds, so a refused die stays in hand.
            if (die.install(held)) held.shrink(1);
        } else {
            player.getInventory().placeItemBackInInventory(die.uninstall());
        }
    }
}
