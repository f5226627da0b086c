/*
 * Holds a train's trade schedule: buy and sell rule lists, two frequency slots and a growing list
 * of funding stacks, and moves them to and from an item stack. Slots 0 and 1 address the frequency
 * boards and slots from 2 upward address carriers; get, set, toTag and fromTag all use this
 * numbering. The currency catalog and the future index list are lazy caches, rebuilt on next read
 * after any carrier change resets them to null. Access is decided by auth boards in the frequency
 * slots or, without them, by a stored owner UUID. Rules are checked when built and again against
 * the current catalog when edited.
 */
package com.daltedex.trading.train;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.data.BoardData;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.item.TicketItem;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketType;
import com.daltedex.ticket.TicketWalletData;
import com.daltedex.trading.TradeGoods;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

public final class TrainTradeScheduleData {
    /**
     * Caps appends in edit and the number of entries readRules loads per list.
     */
    public static final int MAX_RULES = 32;
    /**
     * Upper bound for a rule's threshold and limit.
     */
    public static final int MAX_QUANTITY = 65536;
    /**
     * parsePrice rejects longer text before parsing it.
     */
    public static final int MAX_PRICE_LENGTH = 64;
    /**
     * Custom-data key used by older saves; read falls back to it and save strips it.
     */
    public static final String DATA_KEY = "AfnTradeSchedule";

    private final List<Rule> buy = new ArrayList<>();
    private final List<Rule> sell = new ArrayList<>();
    /**
     * Fixed at two entries, addressed by slots 0 and 1.
     */
    private final ItemStack[] frequencies = {ItemStack.EMPTY, ItemStack.EMPTY};
    /**
     * Stored at slot minus 2; may hold empty placeholders after set until compactFunds runs.
     */
    private final List<ItemStack> carriers = new ArrayList<>();
    /**
     * Null means stale; derived from carriers only.
     */
    private @Nullable Map<TicketCurrency.Key, Fund> catalog;
    /**
     * Indexes into carriers, not slot numbers; null means stale.
     */
    private @Nullable List<Integer> futureSlots;
    /**
     * Checked by canAccess only when no auth board is present.
     */
    private @Nullable UUID owner;

    public List<Rule> buy() {
        return Collections.unmodifiableList(buy);
    }

    public List<Rule> sell() {
        return Collections.unmodifiableList(sell);
    }

    /**
     * Slots past the end read as empty: with two carriers, slot 5 maps to index 3 and returns
     * EMPTY.
     */
    ItemStack get(final int slot) {
        if (slot < 2)
            return frequencies[slot];
        final var index = slot - 2;
        return index < carriers.size() ? carriers.get(index) : ItemStack.EMPTY;
    }

    /**
     * Frequency writes leave the caches alone because they derive only from carriers. A carrier
     * write past the end pads with EMPTY: with one carrier, slot 4 maps to index 2, so one
     * placeholder is added before the stack. Writing empty past the end adds nothing.
     */
    void set(final int slot, final ItemStack item) {
        if (slot < 2) {
            frequencies[slot] = item.copy();
            return;
        }
        final var index = slot - 2;
        if (item.isEmpty() && index >= carriers.size())
            return;
        while (index >= carriers.size())
            carriers.add(ItemStack.EMPTY);
        carriers.set(index, item.copy());
        catalog = null;
        futureSlots = null;
    }

    /**
     * Caches are reset only if something was actually removed.
     */
    void compactFunds() {
        if (carriers.removeIf(ItemStack::isEmpty)) {
            catalog = null;
            futureSlots = null;
        }
    }

    /**
     * Empty stacks are dropped, so indexes are compacted.
     */
    void replaceFunds(final List<ItemStack> funds) {
        carriers.clear();
        for (final var stack : funds)
            if (!stack.isEmpty())
                carriers.add(stack.copy());
        catalog = null;
        futureSlots = null;
    }

    void deposit(final ItemStack stack) {
        addFunds(carriers, stack);
        catalog = null;
        futureSlots = null;
    }

    /**
     * Merges loose notes and futures into existing entries, letting counts pass the normal stack
     * size up to Integer.MAX_VALUE. Futures merge only with identical item and components; notes
     * also merge with any stored note of the same denomination, and the merged entry takes the
     * incoming stack's components. Wallets and card holders are always appended as new entries.
     */
    static void addFunds(final List<ItemStack> funds, final ItemStack stack) {
        var remaining = stack.getCount();
        final var incoming = looseNote(stack);
        final var future = incoming == null && TrainFuturesExchange.isFuture(stack);
        if (incoming != null || future)
            for (var i = 0; i < funds.size() && remaining > 0; ++i) {
                final var stored = funds.get(i);
                if (!ItemStack.isSameItemSameComponents(stored, stack)) {
                    if (incoming == null)
                        continue;
                    final var existing = looseNote(stored);
                    if (existing == null || !TicketCurrency.sameDenomination(existing, incoming))
                        continue;
                }
                // Clamps to avoid int overflow: stored 2147483000 plus 1000 adds 647, and the
                // other 353 go to the next match or a new entry.
                final var add = Math.min(remaining, Integer.MAX_VALUE - stored.getCount());
                if (add != 0) {
                    funds.set(i, stack.copyWithCount(stored.getCount() + add));
                    remaining -= add;
                }
            }
        if (remaining > 0)
            funds.add(stack.copyWithCount(remaining));
    }

    public boolean configured() {
        return !buy.isEmpty() || !sell.isEmpty();
    }

    /**
     * Built once per cache reset and returned as an immutable list.
     */
    List<Integer> futureSlots() {
        if (futureSlots == null) {
            final var slots = new ArrayList<Integer>();
            for (var i = 0; i < carriers.size(); ++i)
                if (TrainFuturesExchange.isFuture(carriers.get(i)))
                    slots.add(i);
            futureSlots = List.copyOf(slots);
        }
        return futureSlots;
    }

    /**
     * With a board in either slot the channel API decides; otherwise any non-empty frequency item
     * counts.
     */
    boolean hasUsableFrequency() {
        if (AFNItems.isBoard(frequencies[0]) || AFNItems.isBoard(frequencies[1]))
            return AFNChannelApi.isUsable(ChannelFrequencyPair.of(frequencies[0], frequencies[1]));
        return hasFrequency();
    }

    public boolean hasFrequency() {
        return !frequencies[0].isEmpty() || !frequencies[1].isEmpty();
    }

    /**
     * No frequency means open access. Each auth board must have an owner and grant the actor write
     * access, or access fails. If any auth board passed, the stored owner is not consulted;
     * otherwise the actor must equal it, which fails when owner is null.
     */
    boolean canAccess(final UUID actor) {
        if (!hasFrequency())
            return true;
        var authenticated = false;
        for (var i = 0; i < 2; ++i)
            if (AFNItems.isAuthBoard(frequencies[i])) {
                authenticated = true;
                final var authorization = BoardData.from(frequencies[i]);
                if (authorization.owner().isEmpty() || !authorization.canWrite(actor))
                    return false;
            }
        return authenticated || actor.equals(owner);
    }

    void setOwnerIfAbsent(final UUID actor) {
        if (owner == null)
            owner = actor;
    }

    void clearOwnerWithoutFrequency() {
        if (!hasFrequency())
            owner = null;
    }

    /**
     * Applies the auth-board rule of canAccess to one stack; empty stacks and non-auth items pass.
     */
    static boolean acceptsBoard(final ItemStack stack, final UUID actor) {
        if (stack.isEmpty())
            return true;
        if (!AFNItems.isAuthBoard(stack))
            return true;
        final var board = BoardData.from(stack);
        return board.owner().isPresent() && board.canWrite(actor);
    }

    /**
     * A wallet needs readable data, a card holder also needs at least one currency account, and
     * anything else must be a loose note or a future.
     */
    public static boolean isFundingStack(final ItemStack stack) {
        if (stack.isEmpty())
            return false;
        if (stack.is(AFNItems.TICKET_WALLET.get()))
            return TicketWalletData.read(stack) != null;
        if (stack.getItem() instanceof TicketCardHolderItem) {
            final var data = TicketWalletData.read(stack);
            return data != null && !data.currencyAccounts().isEmpty();
        }
        return looseNote(stack) != null || TrainFuturesExchange.isFuture(stack);
    }

    /**
     * Null unless the stack is a ticket whose data has type CURRENCY.
     */
    static @Nullable TicketData looseNote(final ItemStack stack) {
        if (!TicketItem.isCurrency(stack))
            return null;
        return TicketData.fromStack(stack).filter(note -> note.type() == TicketType.CURRENCY).orElse(null);
    }

    /**
     * A loose note matches by its own key; a wallet or card holder matches if any currency
     * account's sample has the key.
     */
    static boolean hasCurrency(final ItemStack stack, final TicketCurrency.Key key) {
        final var note = looseNote(stack);
        if (note != null)
            return key.equals(TicketCurrency.Key.of(note));
        if (!stack.is(AFNItems.TICKET_WALLET.get()) && !(stack.getItem() instanceof TicketCardHolderItem))
            return false;
        final var wallet = TicketWalletData.read(stack);
        return wallet != null && wallet.currencyAccounts().stream()
                .anyMatch(account -> key.equals(TicketCurrency.Key.of(account.sample())));
    }

    /**
     * Sums balances per currency key in first-seen order. A loose note adds its unit amount times
     * the count, so three notes worth 5 add 15; wallets and card holders add each account balance.
     * Other stacks are skipped.
     */
    public static Map<TicketCurrency.Key, Fund> funds(final Iterable<ItemStack> carriers) {
        final var result = new LinkedHashMap<TicketCurrency.Key, Fund>();
        for (final var stack : carriers) {
            if (stack.isEmpty())
                continue;
            final var note = looseNote(stack);
            if (note != null) {
                addBalance(result, note,
                        TicketType.amount(note.value()).multiply(BigDecimal.valueOf(stack.getCount())));
                continue;
            }
            if (!stack.is(AFNItems.TICKET_WALLET.get()) && !(stack.getItem() instanceof TicketCardHolderItem))
                continue;
            final var storage = TicketWalletData.read(stack);
            if (storage == null)
                continue;
            for (final var account : storage.currencyAccounts())
                addBalance(result, account.sample(), account.balance());
        }
        return Collections.unmodifiableMap(result);
    }

    List<ItemStack> carriers() {
        return Collections.unmodifiableList(carriers);
    }

    Map<TicketCurrency.Key, Fund> catalog() {
        if (catalog == null)
            catalog = funds(carriers);
        return catalog;
    }

    /**
     * On a repeated key the first name is kept and only the balances are added.
     */
    private static void addBalance(final Map<TicketCurrency.Key, Fund> map, final TicketData sample,
            final BigDecimal amount) {
        final var key = TicketCurrency.Key.of(sample);
        final var name = currencyName(sample);
        map.merge(key, new Fund(key, name, amount), (a, b) -> new Fund(a.key(), a.name(), a.balance().add(b.balance())));
    }

    /**
     * Falls back to the owner name when the title is blank.
     */
    static String currencyName(final TicketData sample) {
        return sample.title().isBlank() ? sample.ownerName() : sample.title();
    }

    /**
     * A null entry deletes at index; index -1 appends. A non-null entry needs a currency that is
     * in currencies and is not the item being traded, and a buy rule also needs a non-zero limit
     * with threshold no larger than limit, so threshold 10 with limit 5 is rejected. The currency
     * name is replaced by the catalog's name.
     */
    boolean edit(final boolean buying, final int index, @Nullable Rule entry,
            final Map<TicketCurrency.Key, Fund> currencies) {
        final var rules = buying ? buy : sell;
        if (entry != null) {
            if (entry.currency() == null || entry.exchangesSameCurrency()
                    || buying && (entry.limit() == 0 || entry.threshold() > entry.limit()))
                return false;
            final var selected = currencies.get(entry.currency());
            if (selected == null)
                return false;
            entry = new Rule(entry.item(), entry.unitPrice(), entry.threshold(), entry.limit(),
                    entry.currency(), selected.name(), entry.excludeOwn());
        }
        // When the list is full, index -1 falls through to the range check and returns false.
        if (index == -1 && entry != null && rules.size() < MAX_RULES)
            return rules.add(entry);
        if (index < 0 || index >= rules.size())
            return false;
        if (entry == null)
            rules.remove(index);
        else
            rules.set(index, entry);
        return true;
    }

    /**
     * Prefers the data component; with neither it parses an empty compound and yields an empty
     * schedule.
     */
    public static TrainTradeScheduleData read(final ItemStack schedule, final HolderLookup.Provider registries) {
        final var snapshot = schedule.get(AFNDataComponents.TRAIN_TRADE_DATA);
        if (snapshot != null)
            return fromTag(snapshot, registries);
        final var data = schedule.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return fromTag(data.getCompound(DATA_KEY), registries);
    }

    /**
     * Removes the legacy custom-data entry after writing the component, dropping the whole
     * custom-data component if nothing else is left in it.
     */
    boolean save(final ItemStack schedule, final HolderLookup.Provider registries) {
        final var tag = toTag(registries);
        ScheduleCreativeMoves.stamp(tag);
        schedule.set(AFNDataComponents.TRAIN_TRADE_DATA, tag);
        final var custom = schedule.get(DataComponents.CUSTOM_DATA);
        if (custom != null && custom.contains(DATA_KEY)) {
            final var remaining = custom.copyTag();
            remaining.remove(DATA_KEY);
            if (remaining.isEmpty())
                schedule.remove(DataComponents.CUSTOM_DATA);
            else
                schedule.set(DataComponents.CUSTOM_DATA, CustomData.of(remaining));
        }
        return true;
    }

    /**
     * Every stored stack is written at count 1 with its slot number; carrier counts above 1 go in
     * a separate Count int because addFunds can push them past the normal stack size.
     */
    CompoundTag toTag(final HolderLookup.Provider registries) {
        final var data = rulesTag(registries);
        final var stacks = new ListTag();
        for (var slot = 0; slot < carriers.size() + 2; ++slot) {
            final var stack = get(slot);
            if (stack.isEmpty())
                continue;
            final var saved = new CompoundTag();
            saved.putInt("Slot", slot);
            saved.put("Stack", stack.copyWithCount(1).save(registries));
            if (slot >= 2 && stack.getCount() > 1)
                saved.putInt("Count", stack.getCount());
            stacks.add(saved);
        }
        data.put("Contents", stacks);
        if (owner != null)
            data.putUUID("Owner", owner);
        return data;
    }

    CompoundTag rulesTag(final HolderLookup.Provider registries) {
        final var data = new CompoundTag();
        data.put("Buy", writeRules(buy, registries));
        data.put("Sell", writeRules(sell, registries));
        return data;
    }

    /**
     * Loads up to MAX_RULES valid rules per list. A frequency slot takes only a count-1 stack and
     * keeps the first entry for that slot. Carriers must be funding stacks, and only notes and
     * futures take the saved Count. Duplicate carrier slots keep the first entry, and carriers
     * follow list order with gaps closed, so slots 2 and 5 become indexes 0 and 1. A single legacy
     * Funds stack is used only when no carrier loaded.
     */
    static TrainTradeScheduleData fromTag(final CompoundTag tag, final HolderLookup.Provider registries) {
        final var result = new TrainTradeScheduleData();
        readRules(tag.getList("Buy", Tag.TAG_COMPOUND), result.buy, registries, true);
        readRules(tag.getList("Sell", Tag.TAG_COMPOUND), result.sell, registries, false);
        result.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        final var contents = tag.getList("Contents", Tag.TAG_COMPOUND);
        final var ordered = new LinkedHashMap<Integer, ItemStack>();
        for (var i = 0; i < contents.size(); ++i) {
            final var entry = contents.getCompound(i);
            final var slot = entry.getInt("Slot");
            if (slot < 0)
                continue;
            var stack = ItemStack.parseOptional(registries, entry.getCompound("Stack"));
            if (stack.isEmpty())
                continue;
            if (slot < 2 && stack.getCount() == 1 && result.frequencies[slot].isEmpty())
                result.frequencies[slot] = stack;
            else if (slot >= 2 && isFundingStack(stack)) {
                if (entry.contains("Count", Tag.TAG_INT)
                        && (looseNote(stack) != null || TrainFuturesExchange.isFuture(stack)))
                    stack = stack.copyWithCount(entry.getInt("Count"));
                if (!stack.isEmpty())
                    ordered.putIfAbsent(slot, stack);
            }
        }
        result.carriers.addAll(ordered.values());
        // Legacy single-stack format, consulted only as a fallback.
        if (result.carriers.isEmpty() && !tag.getCompound("Funds").isEmpty()) {
            final var legacy = ItemStack.parseOptional(registries, tag.getCompound("Funds"));
            if (isFundingStack(legacy))
                result.carriers.add(legacy);
        }
        return result;
    }

    private static ListTag writeRules(final List<Rule> rules, final HolderLookup.Provider registries) {
        final var result = new ListTag();
        for (final var rule : rules)
            result.add(rule.toTag(registries));
        return result;
    }

    /**
     * Entries beyond MAX_RULES are never read, and invalid ones are dropped, so fewer rules may
     * load.
     */
    private static void readRules(final ListTag tag, final List<Rule> list, final HolderLookup.Provider registries,
            final boolean buying) {
        for (var i = 0; i < Math.min(tag.size(), MAX_RULES); ++i) {
            final var rule = Rule.fromTag(tag.getCompound(i), registries, buying);
            if (rule != null)
                list.add(rule);
        }
    }

    /**
     * Throws IllegalArgumentException on over-long text, which Rule.fromTag turns into a skipped
     * rule.
     */
    public static BigDecimal parsePrice(final String text) {
        if (text.length() > MAX_PRICE_LENGTH)
            throw new IllegalArgumentException("Price too long");
        return TicketCurrency.parseAmount(text);
    }

    /**
     * Balance is persisted as formatted text and parsed back on read.
     */
    public record Fund(TicketCurrency.Key key, String name, BigDecimal balance) {
        CompoundTag toTag(final HolderLookup.Provider registries) {
            final var tag = new CompoundTag();
            tag.putString("Name", name);
            tag.putString("Balance", TicketCurrency.format(balance));
            Rule.writeKey(tag, key, registries);
            return tag;
        }

        static Fund fromTag(final CompoundTag tag, final HolderLookup.Provider registries) {
            return new Fund(Rule.readKey(tag, registries), tag.getString("Name"),
                    TicketCurrency.parseAmount(tag.getString("Balance")));
        }
    }

    /**
     * The item is normalized to count 1 and the price is round-tripped through format and
     * parsePrice, so stored rules hold a canonical, length-bounded price.
     */
    public record Rule(ItemStack item, BigDecimal unitPrice, int threshold, int limit,
            @Nullable TicketCurrency.Key currency, String currencyName, boolean excludeOwn) {
        public Rule(final ItemStack item, final BigDecimal unitPrice, final int threshold, final int limit,
                @Nullable final TicketCurrency.Key currency, final String currencyName) {
            this(item, unitPrice, threshold, limit, currency, currencyName, false);
        }

        /**
         * @param excludeOwn 排除与本列车同主人的商家.
         */
        public Rule {
            // Bounds price size in long arithmetic: 12.50 has precision 4 and scale 2, giving 10,
            // far under 192.
            if (item.isEmpty() || unitPrice.signum() < 0
                    || unitPrice.precision() * 2L + Math.abs((long) unitPrice.scale()) > 192L
                    || threshold < 0 || threshold > MAX_QUANTITY || limit < 0 || limit > MAX_QUANTITY
                    || currencyName == null || currencyName.length() > 96)
                throw new IllegalArgumentException("Invalid trade rule");
            item = item.copyWithCount(1);
            // Throws if the formatted price exceeds MAX_PRICE_LENGTH.
            unitPrice = TrainTradeScheduleData.parsePrice(TicketCurrency.format(unitPrice));
        }

        /**
         * Returns a copy so callers cannot mutate the stored stack.
         */
        public ItemStack item() {
            return item.copy();
        }

        /**
         * A limit of 0 means no limit.
         */
        public boolean limited() {
            return limit > 0;
        }

        public boolean exchangesSameCurrency() {
            return TradeGoods.isSettlementCurrency(item, currency);
        }

        /**
         * @return 本条意图是否接受该商家; 设置 excludeOwn 时拒绝与列车同主人的商家.
         */
        boolean acceptsMerchant(@Nullable final UUID trainOwner, @Nullable final UUID merchantOwner) {
            // A null train owner accepts everyone; a null merchant owner is accepted because
            // equals(null) is false.
            return !excludeOwn || trainOwner == null || !trainOwner.equals(merchantOwner);
        }

        /**
         * Threshold 0 falls back to the limit: threshold 0 with limit 64 triggers at 64.
         */
        int buyTriggerStock() {
            return threshold == 0 ? limit : threshold;
        }

        /**
         * Compares unitPrice times lotSize with the lot price: unit 2, lot 10, price 18 gives 20
         * against 18, which a buy accepts and a sell rejects.
         */
        boolean acceptsPrice(final BigDecimal lotPrice, final int lotSize, final boolean buying) {
            final var comparison = unitPrice.multiply(BigDecimal.valueOf(lotSize)).compareTo(lotPrice);
            return buying ? comparison >= 0 : comparison <= 0;
        }

        /**
         * ExcludeOwn and the currency key are written only when set; fromTag reads their absence
         * as false and null.
         */
        CompoundTag toTag(final HolderLookup.Provider registries) {
            final var tag = new CompoundTag();
            tag.put("Item", item.save(registries));
            tag.putString("UnitPrice", TicketCurrency.format(unitPrice));
            tag.putInt("Threshold", threshold);
            tag.putInt("Limit", limit);
            tag.putString("CurrencyName", currencyName);
            if (excludeOwn)
                tag.putBoolean("ExcludeOwn", true);
            if (currency != null)
                writeKey(tag, currency, registries);
            return tag;
        }

        /**
         * Raw items over 34816 bytes are rejected unread, and over 2048 bytes only ticket samples
         * pass. Without UnitPrice the price comes from MaxPrice for buys or MinPrice for sells.
         * Any IllegalArgumentException from parsing, readKey or the constructor returns null, so
         * readRules skips the rule.
         */
        static @Nullable Rule fromTag(final CompoundTag tag, final HolderLookup.Provider registries,
                final boolean buying) {
            try {
                final var raw = tag.getCompound("Item");
                final var size = raw.sizeInBytes();
                if (size > 34_816)
                    return null;
                final var item = ItemStack.parseOptional(registries, raw);
                if (item.isEmpty() || size > 2048 && TradeGoods.ticketSample(item) == null)
                    return null;
                final var key = tag.hasUUID("Issuer") ? readKey(tag, registries) : null;
                final var priceField = tag.contains("UnitPrice", Tag.TAG_STRING) ? "UnitPrice"
                        : buying ? "MaxPrice" : "MinPrice";
                return new Rule(item, TrainTradeScheduleData.parsePrice(tag.getString(priceField)),
                        tag.getInt("Threshold"), tag.getInt("Limit"), key, tag.getString("CurrencyName"),
                        tag.getBoolean("ExcludeOwn"));
            } catch (IllegalArgumentException invalid) {
                return null;
            }
        }

        private static void writeKey(final CompoundTag tag, final TicketCurrency.Key key,
                final HolderLookup.Provider registries) {
            tag.putUUID("Issuer", key.issuer());
            if (key.first() != null)
                tag.put("First", key.first().toStack().save(registries));
            if (key.second() != null)
                tag.put("Second", key.second().toStack().save(registries));
        }

        /**
         * A missing First or Second compound gives a null frequency.
         */
        private static TicketCurrency.Key readKey(final CompoundTag tag, final HolderLookup.Provider registries) {
            return new TicketCurrency.Key(tag.getUUID("Issuer"), frequency(tag.getCompound("First"), registries),
                    frequency(tag.getCompound("Second"), registries));
        }

        /**
         * A non-board item throws, and an auth board must carry an owner, which becomes part of
         * the frequency.
         */
        private static TicketData.@Nullable TicketFrequency frequency(final CompoundTag raw,
                final HolderLookup.Provider registries) {
            if (raw.isEmpty())
                return null;
            final var item = ItemStack.parseOptional(registries, raw);
            if (!AFNItems.isBoard(item))
                throw new IllegalArgumentException("Invalid currency frequency");
            final var board = BoardData.from(item);
            return new TicketData.TicketFrequency(board.settings(),
                    AFNItems.isAuthBoard(item) ? board.owner().orElseThrow(IllegalArgumentException::new) : null);
        }

        public @Nullable TicketCurrency.Key currency() {
            return currency;
        }
    }
}
