/*
 * Card holder item that stores encased ticket paper and shows it as its own identity. Loose paper
 * is accepted only when it is a TicketItem whose data TicketWalletData.canEncase allows, and
 * exactly one sheet is deposited at index 0 through TicketStorageTransfer. The name, highlight and
 * tooltip are read from the stored ticket data. Currency tickets show the issuer and the balance
 * of wallet entry 0, and other types reuse TicketItem's detail lines.
 */
package com.daltedex.item;

import com.daltedex.AFNDataComponents;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketHeldAmount;
import com.daltedex.ticket.TicketStorageTransfer;
import com.daltedex.ticket.TicketType;
import com.daltedex.ticket.TicketWalletData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class TicketCardHolderItem extends TicketStorageItem {
    public TicketCardHolderItem(Item.Properties properties) { super(properties); }

    /**
     * Gives null for a non-ticket item and for data that cannot be encased; a stack without data
     * passes null to canEncase.
     */
    public static TicketData insertableTicket(ItemStack paper) {
        if (!(paper.getItem() instanceof TicketItem)) return null;
        TicketData data = TicketData.fromStack(paper).orElse(null);
        return TicketWalletData.canEncase(data) ? data : null;
    }

    /**
     * Moves one sheet only. paper shrinks only if the deposit succeeds, so a stack of 5 becomes 4,
     * and it stays at 5 on failure.
     */
    public static boolean insert(ItemStack holder, ItemStack paper) {
        if (!(holder.getItem() instanceof TicketCardHolderItem) || insertableTicket(paper) == null) return false;
        ItemStack one = paper.copyWithCount(1);
        if (!TicketStorageTransfer.deposit(holder, one, 0, "", null, -1).success()) return false;
        paper.shrink(1);
        return true;
    }

    @Override
    public boolean overrideStackedOnOther(ItemStack holder, Slot slot, ClickAction action, Player player) {
        // Handles only a secondary click by a non-spectator whose slot holds insertable paper;
        // anything else keeps vanilla behaviour.
        if (action != ClickAction.SECONDARY || player.isSpectator() || insertableTicket(slot.getItem()) == null) return false;
        // Inserting into a copy first means the real holder changes only after the slot actually
        // gives up a sheet.
        ItemStack changed = holder.copy();
        if (!insert(changed, slot.getItem().copyWithCount(1))) return false;
        // If tryRemove yields nothing, the result is false and the holder keeps its old data. On
        // success, both data components are copied from the changed copy.
        return slot.tryRemove(1, 1, player).map(paper -> {
            holder.set(AFNDataComponents.TICKET_DATA, changed.get(AFNDataComponents.TICKET_DATA));
            holder.set(AFNDataComponents.TICKET_WALLET_DATA, changed.get(AFNDataComponents.TICKET_WALLET_DATA));
            slot.onTake(player, paper);
            return true;
        }).orElse(false);
    }

    @Override
    public Component getName(ItemStack stack) {
        return TicketData.fromStack(stack).map(TicketItem::issuedName).orElseGet(() -> super.getName(stack));
    }

    @Override public Component getHighlightTip(ItemStack stack, Component name) { return TicketHeldAmount.append(stack, name, true); }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The dye hint is always shown, even when no ticket is stored.
        tooltip.add(Component.translatable("tooltip.create_afn.card_holder.dye").withStyle(ChatFormatting.GRAY));
        TicketData ticket = TicketData.fromStack(stack).orElse(null);
        if (ticket == null) return;
        if (ticket.type() == TicketType.CURRENCY) {
            tooltip.add(TicketItem.issuerLine(ticket).withStyle(ChatFormatting.GRAY));
            TicketWalletData data = TicketWalletData.read(stack);
            // Reads index 0, the same index insert deposits into.
            TicketWalletData.Entry entry = data == null ? null : data.get(0);
            if (entry != null && entry.currency() != null) {
                tooltip.add(Component.translatable("gui.create_afn.storage_folio.balance",
                        TicketCurrency.withSymbol(TicketCurrency.format(entry.currency().balance()))).withStyle(ChatFormatting.GRAY));
            }
        } else TicketItem.appendTicketDetails(ticket, tooltip);
    }
}
