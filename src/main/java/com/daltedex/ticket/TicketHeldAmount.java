/*
 * Adds a gold balance suffix to a ticket's display name. The amount comes from the stack's ticket
 * data, or for wallets from the wallet's first entry. Results are memoised per stack and rebuilt
 * whenever the note tag, wallet tag or stack size changes.
 */
package com.daltedex.ticket;

import com.daltedex.AFNDataComponents;

import java.math.BigDecimal;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Appends the held currency amount to ticket names, cached per stack. */
public final class TicketHeldAmount {
    /**
     * Weak keys let an entry disappear once its stack is no longer referenced elsewhere.
     */
    private static final Map<ItemStack, Snapshot> SNAPSHOTS = new WeakHashMap<>();

    private TicketHeldAmount() {
    }

    public static Component append(ItemStack stack, Component baseName, boolean wallet) {
        CompoundTag note = stack.get(AFNDataComponents.TICKET_DATA);
        if (note == null) return baseName;
        CompoundTag currentWallet = wallet
                ? stack.get(AFNDataComponents.TICKET_WALLET_DATA)
                : null;
        int count = stack.getCount();
        Snapshot snapshot = SNAPSHOTS.get(stack);
        // Tags are compared by reference, so a replaced component instance forces a recompute even
        // when its contents are equal.
        if (snapshot == null || snapshot.note != note || snapshot.wallet != currentWallet
                || snapshot.count != count) {
            BigDecimal amount = read(stack, wallet);
            Component suffix = amount == null
                    ? null
                    : Component.literal("  " + TicketCurrency.withSymbol(TicketCurrency.format(amount)))
                            .withStyle(ChatFormatting.GOLD);
            snapshot = new Snapshot(note, currentWallet, count, suffix);
            SNAPSHOTS.put(stack, snapshot);
        }
        // The name is copied before appending so the caller's base component stays unchanged.
        return snapshot.suffix == null ? baseName : baseName.copy().append(snapshot.suffix);
    }

    private static @Nullable BigDecimal read(ItemStack stack, boolean wallet) {
        if (wallet) {
            TicketWalletData state = TicketWalletData.read(stack);
            // Only entry 0 is consulted, and only when it holds a currency; in every other case no
            // suffix is shown.
            TicketWalletData.Entry monetary = state == null ? null : state.get(0);
            return monetary == null || monetary.currency() == null ? null
                    : monetary.currency().balance();
        }
        TicketData claim = TicketData.fromStack(stack).orElse(null);
        // Non-currency tickets show nothing. Currency tickets scale by stack size, so a ticket
        // worth 5 in a stack of 3 shows 15.
        return claim == null || claim.type() != TicketType.CURRENCY ? null
                : TicketType.amount(claim.value()).multiply(BigDecimal.valueOf(stack.getCount()));
    }

    private record Snapshot(CompoundTag note, @Nullable CompoundTag wallet, int count,
                            @Nullable Component suffix) {
    }
}
