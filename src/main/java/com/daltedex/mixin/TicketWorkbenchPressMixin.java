/*
 * Lets a mechanical press carry a TicketDieBehaviour. A behaviour is appended to every press in
 * addBehaviours, and the other hooks then look it up with TicketDieBehaviour.of. tryProcessOnBelt
 * hands blank tickets to the die's stamp when a die is fitted. onPressingCompleted clears the
 * die's reservation at the end of each stroke. The goggle tooltip gains a die section whenever a
 * die is present.
 */
package com.daltedex.mixin;

import com.daltedex.item.TicketDieItem;
import com.daltedex.item.TicketItem;
import com.daltedex.ticket.TicketDieBehaviour;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.processing.basin.BasinOperatingBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a mechanical press carrying a Ticket Die stamp blank tickets.
 *
 * {@code tryProcessOnBelt} is intercepted at its head, so a blank ticket under a press with a die is stamped
 * before any recipe search takes place.
 */
@Mixin(value = MechanicalPressBlockEntity.class, remap = false)
abstract class TicketWorkbenchPressMixin extends BasinOperatingBlockEntity {

    /**
     * Needed only so this mixin compiles as a subclass of BasinOperatingBlockEntity.
     */
    protected TicketWorkbenchPressMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Adds die lines after the press's own goggle lines. It returns true once anything is added;
     * otherwise it passes through the superclass result.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean playerSneaking) {
        boolean hasStats = super.addToGoggleTooltip(tooltip, playerSneaking);
        TicketDieBehaviour die = TicketDieBehaviour.of((MechanicalPressBlockEntity) (Object) this);
        if (die == null || !die.hasDie()) {
            return hasStats;
        }

        CreateLang.builder()
                .add(Component.translatable("item.create_afn.ticket_die"))
                .forGoggles(tooltip);

        // If either the title or the issuer is set, both lines are written at indent 1, so an
        // empty value still gets a line when the other one is present.
        boolean hasMetadata = !die.title().isEmpty() || !die.issuer().isEmpty();
        if (hasMetadata) {
            CreateLang.builder()
                    .add(TicketDieItem.issuedNameLine(die.title()))
                    .style(ChatFormatting.GRAY)
                    .forGoggles(tooltip, 1);
            CreateLang.builder()
                    .add(TicketItem.issuerLine(die.issuer()))
                    .style(ChatFormatting.GRAY)
                    .forGoggles(tooltip, 1);
        }

        return true;
    }

    @Inject(method = "addBehaviours", at = @At("TAIL"))
    private void dalteDex$addDie(List<BlockEntityBehaviour> behaviours, CallbackInfo ci) {
        behaviours.add(new TicketDieBehaviour((MechanicalPressBlockEntity) (Object) this));
    }

    @Inject(method = "tryProcessOnBelt", at = @At("HEAD"), cancellable = true)
    private void dalteDex$stampTicket(TransportedItemStack input, List<ItemStack> output, boolean simulate,
                                       CallbackInfoReturnable<Boolean> result) {
        // Three cases fall through to Create's recipe handling: no behaviour, no die fitted, or a
        // stack that is not a blank ticket.
        TicketDieBehaviour die = TicketDieBehaviour.of((MechanicalPressBlockEntity) (Object) this);
        if (die == null || !die.hasDie() || !TicketDieBehaviour.isBlankTicket(input.stack))
            return;
        // Setting the return value cancels the rest of tryProcessOnBelt. The simulate flag is
        // passed straight on, so a simulated pass goes through the same stamp call.
        result.setReturnValue(die.stamp(input, output, simulate));
    }

    @Inject(method = "onPressingCompleted", at = @At("HEAD"))
    private void dalteDex$finishStroke(CallbackInfo ci) {
        // This runs at every stroke completion, not just stamping strokes, so any reservation left
        // from the stroke is cleared.
        TicketDieBehaviour die = TicketDieBehaviour.of((MechanicalPressBlockEntity) (Object) this);
        if (die != null) {
            die.forgetReservation();
        }
    }
}
