/*
 * Stages the items a player receives in InventoryPlans over the main inventory plus offhand and
 * over the Curios wallet inventory, and routes currency tickets into ticket wallets where it can.
 * Callers feed stacks through receive. Then commit applies all plans together and grants the
 * storage advancement, and reportOverflow notifies the player when tickets fit only in a wallet
 * after the inventory filled.
 */
package com.daltedex.ticket;

import com.daltedex.AFNItems;
import com.daltedex.advancement.AFNAdvancements;
import com.daltedex.compat.curios.CuriosWallet;
import com.daltedex.item.TicketItem;
import com.daltedex.trading.InventoryPlan;
import com.daltedex.trading.ui.TradeUiPackets;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;
import net.neoforged.neoforge.items.wrapper.PlayerOffhandInvWrapper;

/** Plans where received items land in the player's inventory and ticket wallets before committing them. */
public final class TicketFundingReceipt {
    private final ServerPlayer player;
    private final InventoryPlan inventory;
    private final InventoryPlan worn;
    /**
     * Loose items go only into the first mainSlots slots, while wallets are searched across
     * inventorySlots, which include the offhand.
     */
    private final int mainSlots;
    private final int inventorySlots;
    private final int beltSlots;
    private boolean storedOverflow;
    private boolean storedCurrency;

    public TicketFundingReceipt(ServerPlayer player) {
        this.player = player;
        Inventory items = player.getInventory();
        PlayerMainInvWrapper main = new PlayerMainInvWrapper(items);
        CombinedInvWrapper carried = new CombinedInvWrapper(main, new PlayerOffhandInvWrapper(items));
        IItemHandlerModifiable belt = CuriosWallet.inventory(player);
        inventory = new InventoryPlan(carried);
        worn = new InventoryPlan(belt);
        mainSlots = main.getSlots();
        inventorySlots = carried.getSlots();
        beltSlots = belt.getSlots();
    }

    /**
     * Returns how many of the stack's items were accepted. Currency first goes whole into a wallet
     * set to auto-store that currency. Failing that, the append result is treated as the count
     * placed loose, and any remainder may go into any wallet, which returns the full count.
     */
    public int receive(ItemStack stack) {
        int count = stack.getCount();
        TicketData claim = TicketItem.isCurrency(stack) ? TicketData.fromStack(stack).orElse(null) : null;
        if (claim != null && storeInWallet(stack, claim, true)) {
            storedCurrency = true;
            return count;
        }
        int loose = inventory.append(stack, count, mainSlots);
        if (claim != null && loose < count && storeInWallet(stack.copyWithCount(count - loose), claim, false)) {
            storedOverflow = true;
            storedCurrency = true;
            return count;
        }
        return loose;
    }

    private boolean storeInWallet(ItemStack notes, TicketData claim, boolean automatic) {
        return storeInWallet(inventory, inventorySlots, notes, claim, automatic)
                || storeInWallet(worn, beltSlots, notes, claim, automatic);
    }

    private static boolean storeInWallet(
            InventoryPlan plan,
            int slots,
            ItemStack notes,
            TicketData claim,
            boolean automatic
    ) {
        // Carried slots are tried before belt slots and the first wallet that accepts wins;
        // nothing reaches the real inventory until commit.
        for (int slot = 0; slot < slots; slot++) {
            ItemStack wallet = plan.get(slot);
            // Only single wallets qualify. Automatic storage also needs auto-store enabled and the
            // wallet already holding the same currency key.
            if (!wallet.is(AFNItems.TICKET_WALLET.get()) || wallet.getCount() != 1
                    || automatic && !acceptsAutomatically(wallet, claim)) continue;
            // Deposits into a copy, so a failed deposit leaves the planned slot untouched.
            ItemStack edited = wallet.copy();
            if (TicketStorageTransfer.deposit(edited, notes.copy(), -1, "", null, -1).success()) {
                plan.set(slot, edited);
                return true;
            }
        }
        return false;
    }

    private static boolean acceptsAutomatically(ItemStack wallet, TicketData claim) {
        if (!TicketAutoStorage.enabled(wallet)) return false;
        TicketWalletData data = TicketWalletData.read(wallet);
        return data != null && data.findCurrency(TicketCurrency.Key.of(claim)) >= 0;
    }

    public boolean commit() {
        return commitPlans(inventory, worn);
    }

    /// Commits the player's plans together with {@code source}.
    public boolean commit(InventoryPlan source) {
        return commitPlans(inventory, worn, source);
    }

    private boolean commitPlans(InventoryPlan... plans) {
        // All plans commit together or not at all, and the advancement is granted only after a
        // successful commit.
        if (!InventoryPlan.commit(plans)) return false;
        if (storedCurrency) AFNAdvancements.currencyTicketStored(player);
        return true;
    }

    public void reportOverflow() {
        if (storedOverflow) TradeUiPackets.sendFundingOverflow(player);
    }
}
