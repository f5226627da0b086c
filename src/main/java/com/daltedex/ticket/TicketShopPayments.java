/*
 * Stages one purchase against snapshots of the buyer's inventory, equipped belt wallets and the
 * cashier, then applies it in one commit. The constructor records each source slot's live stack, a
 * copy and a working array, mirrors the cashier into a receipts handler and reads the register's
 * balances. calculate changes only the working array, the receipts and the copied balances. It
 * takes item charges from inventory slots and pays money charges from a wallet account or
 * exact-count currency notes. commit, allowed only after calculate returns OK, confirms that
 * nothing changed in between and then writes belts, inventory, cashier and balances. canAfford is
 * a separate read-only check.
 */
package com.daltedex.ticket;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.compat.create.TableClothPrices;
import com.daltedex.compat.curios.CuriosWallet;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.item.TicketItem;
import com.simibubi.create.content.logistics.BigItemStack;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

/** Staged Create balance debits and real extracted payments for one purchase. */
public final class TicketShopPayments {
    /** Caches parsed wallet data per stack so unchanged wallets are not parsed again. */
    private static final Map<ItemStack, BalancePreview> PREVIEWS = new WeakHashMap<>();

    private final Inventory buyer;
    private final IItemHandlerModifiable cashier;
    private final TicketShopRegister register;
    private final List<CuriosWallet.BeltSlot> beltWallets;
    /**
     * Main inventory slots plus one for the offhand. Indices from here on refer to belt wallets.
     */
    private final int inventorySlots;
    /**
     * The live stack objects seen at construction. commit compares them by reference to detect
     * outside changes.
     */
    private final ItemStack[] sources;
    private final ItemStack[] before;
    /**
     * Starts by sharing before's elements, so a slot is staged as changed exactly when after[i]
     * and before[i] are different objects.
     */
    private final ItemStack[] after;
    private final ItemStackHandler receipts;
    private final TicketWalletData balances;
    /**
     * Encoded register balances, which stay null until a debit is credited to the register.
     */
    private CompoundTag updatedBalances;
    /**
     * Set only when calculate succeeds and cleared by commit, so each calculation can be committed
     * at most once.
     */
    private boolean ready;

    public enum Result {
        OK,
        INSUFFICIENT,
        REGISTER_FULL
    }

    public TicketShopPayments(Inventory buyer, IItemHandlerModifiable cashier, TicketShopRegister register) {
        this.buyer = buyer;
        this.cashier = cashier;
        this.register = register;
        this.balances = TicketWalletData.readRegister(register.afnShopBalances());
        inventorySlots = buyer.items.size() + 1;
        beltWallets = CuriosWallet.equipped(buyer.player);
        sources = new ItemStack[inventorySlots + beltWallets.size()];
        before = new ItemStack[sources.length];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = current(i);
            before[i] = sources[i].copy();
        }
        // A shallow clone, because the reference comparisons in commit rely on shared elements.
        after = before.clone();
        // Copies the cashier's slot limits and validity so that staged inserts fail the same way
        // real ones would.
        receipts = new ItemStackHandler(cashier.getSlots()) {
            @Override
            public int getSlotLimit(int slot) {
                return cashier.getSlotLimit(slot);
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return cashier.isItemValid(slot, stack);
            }
        };
        for (int i = 0; i < cashier.getSlots(); i++)
            receipts.setStackInSlot(i, cashier.getStackInSlot(i).copy());
    }

    public Result calculate(TableClothPrices.Quote quote) {
        // Item charges come only from inventory and offhand slots, never from belt wallets. For
        // example, a charge of 5 against slots holding 3 and 4 takes 3, then 2, leaving 2.
        for (BigItemStack charge : quote.items().getStacks()) {
            int remaining = charge.count;
            for (int i = 0; i < inventorySlots && remaining > 0; i++) {
                ItemStack available = after[i];
                if (available.isEmpty() || !ItemStack.isSameItemSameComponents(available, charge.stack))
                    continue;
                int taken = Math.min(available.getCount(), remaining);
                if (!ItemHandlerHelper.insertItemStacked(
                        receipts, available.copyWithCount(taken), false).isEmpty())
                    return Result.REGISTER_FULL;
                after[i] = available.copyWithCount(available.getCount() - taken);
                remaining -= taken;
            }
            // Leftover count after every slot has been tried means the buyer lacks the items.
            if (remaining != 0)
                return Result.INSUFFICIENT;
        }
        // Money charges are paid after all item charges, each one independently.
        for (TableClothPrices.Cost charge : quote.money()) {
            Result result = debit(charge);
            if (result != Result.OK)
                return result;
        }
        ready = true;
        return Result.OK;
    }

    private Result debit(TableClothPrices.Cost charge) {
        TicketCurrency.Key wanted = TicketCurrency.Key.of(charge.currency());
        boolean registerFull = false;

        /* Account balances are tried before paper notes. */
        for (int i = 0; i < after.length; i++) {
            ItemStack source = after[i];
            if (source.getCount() != 1 || (!source.is(AFNItems.TICKET_WALLET.get())
                    && !(source.getItem() instanceof TicketCardHolderItem)))
                continue;
            TicketWalletData wallet = TicketWalletData.read(source);
            if (wallet == null)
                continue;
            int pocket = wallet.findCurrency(wanted);
            if (pocket < 0)
                continue;
            TicketCurrency account = wallet.get(pocket).currency();
            if (account.balance().compareTo(charge.amount()) < 0)
                continue;
            ItemStack left = source.copy();
            wallet.setCurrency(pocket, account.withBalance(account.balance().subtract(charge.amount())));
            // If the debited wallet cannot be saved, this source is skipped and after[i] is left
            // untouched.
            if (!wallet.save(left))
                continue;
            TicketCurrency received = account.withBalance(charge.amount());
            // If the buyer's account has no note entry for the charge's amount, the credited
            // currency learns the charge currency first.
            if (!account.notes().containsKey(TicketType.amount(charge.currency().value())))
                received = received.learn(charge.currency());
            // If the register cannot take the credit, the next source is tried, and a later
            // failure is reported as REGISTER_FULL instead of INSUFFICIENT.
            if (!record(received, wanted)) {
                registerFull = true;
                continue;
            }
            after[i] = left;
            return Result.OK;
        }

        // The second pass uses currency note stacks of the same currency key that can pay the
        // amount exactly.
        for (int i = 0; i < after.length; i++) {
            ItemStack source = after[i];
            if (!(source.getItem() instanceof TicketItem))
                continue;
            TicketData note = TicketData.fromStack(source).orElse(null);
            if (note == null || note.type() != TicketType.CURRENCY
                    || !wanted.equals(TicketCurrency.Key.of(note)))
                continue;
            int quantity = exactNotes(charge.amount(), TicketType.amount(note.value()), source.getCount());
            if (quantity == 0)
                continue;
            ItemStack tender = source.copyWithCount(quantity);
            // A simulated insert comes first so that a full register leaves receipts unchanged
            // before the next stack is tried.
            if (!ItemHandlerHelper.insertItemStacked(receipts, tender, true).isEmpty()) {
                registerFull = true;
                continue;
            }
            ItemHandlerHelper.insertItemStacked(receipts, tender, false);
            after[i] = source.copyWithCount(source.getCount() - quantity);
            return Result.OK;
        }
        return registerFull ? Result.REGISTER_FULL : Result.INSUFFICIENT;
    }

    /**
     * Returns how many notes pay the amount exactly, or 0. For example, 15 in notes of 5 with 4
     * available gives 3, 12 gives 0 because of the remainder, and 25 gives 0 because 5 exceeds 4.
     * The quotient never exceeds available, so intValueExact fits.
     */
    private static int exactNotes(BigDecimal amount, BigDecimal denomination, int available) {
        BigDecimal[] division = amount.divideAndRemainder(denomination);
        return division[1].signum() == 0
                && division[0].compareTo(BigDecimal.valueOf(available)) <= 0
                ? division[0].intValueExact() : 0;
    }

    /**
     * Each stack is checked on its own, and amounts are never added across stacks. Slot 40 is the
     * offhand.
     */
    public static boolean canAfford(Inventory inventory, ItemStack priced, String value) {
        BigDecimal amount = TableClothPrices.positiveAmount(value);
        TicketData currency = TableClothPrices.currency(priced);
        if (amount == null || currency == null)
            return false;
        TicketCurrency.Key key = TicketCurrency.Key.of(currency);
        for (ItemStack stack : inventory.items)
            if (hasAmount(stack, key, amount))
                return true;
        if (hasAmount(inventory.getItem(40), key, amount))
            return true;
        for (CuriosWallet.BeltSlot wallet : CuriosWallet.equipped(inventory.player))
            if (hasAmount(wallet.get(), key, amount))
                return true;
        return false;
    }

    /** Read-only supply check; never stages coins into the register. */
    private static boolean hasAmount(ItemStack stack, TicketCurrency.Key key, BigDecimal amount) {
        if (stack.isEmpty())
            return false;
        if (stack.getItem() instanceof TicketItem) {
            TicketData note = TableClothPrices.currency(stack);
            return note != null && key.equals(TicketCurrency.Key.of(note))
                    && exactNotes(amount, TicketType.amount(note.value()), stack.getCount()) > 0;
        }
        if (!stack.is(AFNItems.TICKET_WALLET.get())
                && !(stack.getItem() instanceof TicketCardHolderItem))
            return false;
        CompoundTag tag = stack.get(AFNDataComponents.TICKET_WALLET_DATA);
        CompoundTag note = stack.get(AFNDataComponents.TICKET_DATA);
        BalancePreview previous = PREVIEWS.get(stack);
        // Components are compared by reference, so the wallet is parsed again only after either
        // component object has been replaced.
        if (previous == null || previous.wallet != tag || previous.note != note) {
            previous = new BalancePreview(tag, note, TicketWalletData.read(stack));
            PREVIEWS.put(stack, previous);
        }
        TicketWalletData data = previous.data;
        int index = data == null ? -1 : data.findCurrency(key);
        return index >= 0 && data.get(index).currency().balance().compareTo(amount) >= 0;
    }

    /** NBT references identify the stack state without comparing contents. */
    private record BalancePreview(CompoundTag wallet, CompoundTag note, TicketWalletData data) {}

    private boolean record(TicketCurrency transfer, TicketCurrency.Key key) {
        // Without readable register balances, no account debit can be recorded.
        if (balances == null)
            return false;
        int pocket = balances.findCurrency(key);
        // Reuses the pocket already holding this currency, or else takes the first empty one.
        if (pocket < 0)
            pocket = balances.firstEmpty();
        if (pocket < 0)
            return false;
        TicketCurrency previous = balances.account(transfer.sample());
        balances.setCurrency(pocket, previous.credit(transfer));
        CompoundTag saved = balances.encode();
        // An unencodable result restores the previous account, so the staged balances stay
        // consistent.
        if (saved == null) {
            balances.setCurrency(pocket, previous);
            return false;
        }
        updatedBalances = saved;
        return true;
    }

    private int slot(int index) {
        // Every index past the main inventory maps to slot 40, the offhand.
        return index < buyer.items.size() ? index : 40;
    }

    private ItemStack current(int index) {
        return index < inventorySlots
                ? buyer.getItem(slot(index))
                : beltWallets.get(index - inventorySlots).get();
    }

    public boolean commit() {
        if (!ready)
            return false;
        // Cleared before the checks, so a failed commit also needs a new calculate.
        ready = false;
        for (int i = 0; i < after.length; i++) {
            // Every changed slot must still hold the same stack object with the same contents as
            // at construction, before anything is written.
            if (after[i] == before[i])
                continue;
            ItemStack current = current(i);
            if (current != sources[i] || !ItemStack.matches(current, before[i]))
                return false;
        }
        for (int i = inventorySlots; i < after.length; i++) {
            if (after[i] == before[i])
                continue;
            // Belt wallets are replaced first, and a failed replacement undoes the earlier ones
            // before any inventory or cashier write.
            if (!beltWallets.get(i - inventorySlots).replace(sources[i], after[i])) {
                for (int restored = inventorySlots; restored < i; restored++) {
                    if (after[restored] == before[restored])
                        continue;
                    beltWallets.get(restored - inventorySlots).replace(after[restored], sources[restored]);
                }
                return false;
            }
        }
        for (int i = 0; i < inventorySlots; i++) {
            if (after[i] != before[i])
                buyer.setItem(slot(i), after[i]);
        }
        for (int i = 0; i < receipts.getSlots(); i++) {
            ItemStack paid = receipts.getStackInSlot(i);
            // Only cashier slots that differ are written back.
            if (!ItemStack.matches(paid, cashier.getStackInSlot(i)))
                cashier.setStackInSlot(i, paid);
        }
        if (updatedBalances != null)
            register.afnSetShopBalances(updatedBalances);
        buyer.setChanged();
        return true;
    }
}
