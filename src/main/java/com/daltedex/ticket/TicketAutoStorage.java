/*
 * Moves incoming tickets straight into a player's storage items when those items have auto-store
 * switched on. collect first checks the ticket's type, then scans every main inventory slot and
 * the offhand for a single enabled card holder or ticket wallet, then Curios-equipped wallets, and
 * stops at the first target that takes at least one ticket. The on switch is a key in the item's
 * custom data. store deposits a copy, so the incoming stack is never changed, and collect returns
 * how many were stored, or 0.
 */
package com.daltedex.ticket;

import com.daltedex.AFNItems;
import com.daltedex.advancement.AFNAdvancements;
import com.daltedex.compat.curios.CuriosWallet;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.item.TicketItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Automatic storing of incoming tickets into enabled wallets and card holders. */
public final class TicketAutoStorage {
    private static final String ENABLED = "AfnAutoStoreTickets";
    private TicketAutoStorage() {}

    public static boolean enabled(ItemStack storage) {
        CustomData data = storage.get(DataComponents.CUSTOM_DATA);
        // Only the key's presence counts; its boolean value is not read.
        return data != null && data.contains(ENABLED);
    }

    public static void setEnabled(ItemStack storage, boolean enable) {
        CustomData.update(DataComponents.CUSTOM_DATA, storage, tag -> {
            if (enable) tag.putBoolean(ENABLED, true);
            else tag.remove(ENABLED);
        });
    }

    public static boolean accepts(TicketType type, boolean cardHolder) {
        // Card holders only take currency tickets; wallets also take future tickets.
        return type == TicketType.CURRENCY || !cardHolder && type == TicketType.FUTURE;
    }

    public static int collect(Inventory inventory, ItemStack incoming, long count) {
        if (count <= 0 || !(incoming.getItem() instanceof TicketItem)
                || inventory.player.level().isClientSide || inventory.player.isSpectator()) return 0;
        TicketData claim = TicketData.fromStack(incoming).orElse(null);
        if (claim == null) return 0;
        // With cardHolder false this passes only CURRENCY and FUTURE, so later targets need only
        // the card-holder narrowing.
        if (!accepts(claim.type(), false)) return 0;
        // The long count is clamped to int, e.g. 5000000000 becomes 2147483647.
        int request = (int) Math.min(count, Integer.MAX_VALUE);
        int rawSlots = inventory.items.size();
        // The loop runs one index past the main slots; that extra index is mapped to the offhand.
        for (int raw = 0; raw <= rawSlots; raw++) {
            int slot = raw == rawSlots ? Inventory.SLOT_OFFHAND : raw;
            ItemStack target = inventory.getItem(slot);
            boolean cardHolder = target.getItem() instanceof TicketCardHolderItem;
            // Only single card holders or ticket wallets can store tickets.
            if (target.getCount() != 1 || !cardHolder && !target.is(AFNItems.TICKET_WALLET.get())
                    || !accepts(claim.type(), cardHolder)) continue;
            int stored = store(target, incoming, request);
            if (stored > 0) {
                // The target stack was changed in place, so the inventory is marked changed.
                inventory.setChanged();
                awardStoredCurrency(inventory, claim);
                return stored;
            }
        }
        // Then wallets equipped in Curios slots.
        for (CuriosWallet.BeltSlot slotState : CuriosWallet.equipped(inventory.player)) {
            ItemStack source = slotState.get();
            if (!enabled(source)) continue;
            // The deposit goes into a copy, and it counts only if replace swaps the original for
            // it; otherwise the next equipped slot is tried.
            ItemStack updated = source.copy();
            int stored = store(updated, incoming, request);
            if (stored > 0 && slotState.replace(source, updated)) {
                awardStoredCurrency(inventory, claim); return stored;
            }
        }
        return 0;
    }

    private static void awardStoredCurrency(Inventory inventory, TicketData claim) {
        // Only currency tickets stored for a server-side player grant the advancement.
        if (claim.type() == TicketType.CURRENCY && inventory.player instanceof ServerPlayer player)
            AFNAdvancements.currencyTicketStored(player);
    }

    private static int store(ItemStack target, ItemStack incoming, int requested) {
        if (!enabled(target)) return 0;
        // Whatever deposit leaves in the probe was not stored, e.g. 10 requested with 3 left means
        // 7 stored; a failed deposit counts as 0.
        ItemStack probe = incoming.copyWithCount(requested);
        // Deposits a copy, so the incoming stack itself is left untouched.
        return TicketStorageTransfer.deposit(target, probe, -1, "", null, -1).success()
                ? requested - probe.getCount() : 0;
    }
}
