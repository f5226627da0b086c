package com.daltedex.trading;

import com.daltedex.item.TicketItem;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketType;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Small helpers for recognising and sampling traded goods.
 *
 * <p>Tradable tickets (currency and future tickets) keep their ticket data when
 * sampled; other items are reduced to their bare item.</p>
 */
public final class TradeGoods {
    private TradeGoods() {
    }

    /** Ticket data of a tradable ticket stack, else null. */
    @Nullable
    public static TicketData ticketSample(ItemStack stack) {
        // Non-ticket items return null before any ticket data is read.
        if (!(stack.getItem() instanceof TicketItem)) return null;
        return TicketData.fromStack(stack)
                .filter(TradeGoods::isTradableTicket)
                .orElse(null);
    }

    /**
     * Only CURRENCY and FUTURE tickets are tradable; other ticket types are treated like ordinary
     * items.
     */
    public static boolean isTradableTicket(TicketData data) {
        return data.type() == TicketType.CURRENCY
                || data.type() == TicketType.FUTURE;
    }

    /**
     * Whether the goods are a currency ticket whose currency key exactly matches
     * the given key. A missing key, non-currency goods or unreadable ticket data
     * all yield false.
     */
    public static boolean isSettlementCurrency(ItemStack goods,
                                               @Nullable TicketCurrency.Key currency) {
        if (currency == null || !TicketItem.isCurrency(goods)) return false;
        TicketData data = ticketSample(goods);
        return data != null && currency.equals(TicketCurrency.Key.of(data));
    }

    /**
     * Single-item sample of a stack. Tradable tickets keep their data
     * components; all other non-empty items become a plain stack of their item.
     */
    public static ItemStack sample(ItemStack stack) {
        // An empty stack stays empty instead of becoming a count-1 stack of its item.
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // Plain goods drop all components, so samples of the same item compare equal regardless of
        // their data.
        if (ticketSample(stack) == null) return new ItemStack(stack.getItem());
        // Tradable tickets keep their components, so tickets with different data stay distinct.
        return stack.copyWithCount(1);
    }
}
