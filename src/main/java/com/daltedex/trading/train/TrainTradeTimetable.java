/*
 * Adds trading steps to Create train schedules. register() puts three wait conditions and three
 * instructions into Schedule's type lists, each keyed by an id and built by a factory. The
 * trade-complete condition and the funds conditions ask TrainTrades about the train's trader, its
 * trade state and its balance in one currency. The lock instructions set the train's
 * timetable-unlock flag and then move straight on. The funds condition keeps a currency sample
 * note, taken from a dropped item or from saved NBT, and derives its currency key and slot icon
 * from that sample.
 */
package com.daltedex.trading.train;

import com.daltedex.AFNItems;
import com.daltedex.DalteDex;
import com.daltedex.item.TicketStorageItem;
import com.daltedex.ticket.InvoiceSettings;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketType;
import com.daltedex.ticket.TicketWalletData;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.condition.LazyTickedScheduleCondition;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import java.math.BigDecimal;
import java.util.List;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Static holder only; the private constructor keeps it from being instantiated.
 */
public final class TrainTradeTimetable {
    private static final ResourceLocation TRADE_COMPLETE = DalteDex.id("trade_complete");
    private static final ResourceLocation FUNDS_INSUFFICIENT = DalteDex.id("trade_funds_insufficient");
    private static final ResourceLocation FUNDS_SUFFICIENT = DalteDex.id("trade_funds_sufficient");
    private static final ResourceLocation UNLOCK = DalteDex.id("trade_unlock");
    private static final ResourceLocation RELOCK = DalteDex.id("trade_relock");
    /**
     * NBT key under which a funds condition saves its sample note.
     */
    private static final String CURRENCY = "Currency";
    /**
     * Key inside the paper icon's custom data, so the icon carries the sample back when it is
     * placed in the slot again.
     */
    private static final String CURRENCY_SAMPLE = "AfnTimetableCurrency";
    /**
     * Text-data key shared by the threshold input widget and threshold().
     */
    private static final String THRESHOLD = "Threshold";

    private TrainTradeTimetable() {
    }

    /**
     * Both funds ids share one class, and the boolean fixed in each factory decides which id getId
     * reports, so each id comes back with the same direction.
     */
    public static void register() {
        Schedule.CONDITION_TYPES.add(Pair.of(TRADE_COMPLETE, TradeComplete::new));
        Schedule.CONDITION_TYPES.add(Pair.of(FUNDS_INSUFFICIENT, () -> new FundsCondition(false)));
        Schedule.CONDITION_TYPES.add(Pair.of(FUNDS_SUFFICIENT, () -> new FundsCondition(true)));
        Schedule.INSTRUCTION_TYPES.add(Pair.of(UNLOCK, () -> new LockAction(true)));
        Schedule.INSTRUCTION_TYPES.add(Pair.of(RELOCK, () -> new LockAction(false)));
        Schedule.INSTRUCTION_TYPES.add(Pair.of(DynamicStationInstruction.ID, DynamicStationInstruction::new));
    }

    /**
     * Prefixes the key, so message("no_trader") looks up "create_afn.schedule.trading.no_trader".
     */
    private static MutableComponent message(final String key, final Object... arguments) {
        return Component.translatable("create_afn.schedule.trading." + key, arguments);
    }

    /**
     * The same string is used for display and for spotting balance changes in lazyTickCompletion.
     */
    private static String money(final BigDecimal value) {
        return TicketCurrency.withSymbol(TicketCurrency.format(value));
    }

    private static final class TradeComplete extends ScheduleWaitCondition {
        @Override
        public ResourceLocation getId() {
            return TRADE_COMPLETE;
        }

        @Override
        public Pair<ItemStack, Component> getSummary() {
            return Pair.of(new ItemStack(AFNItems.TRAIN_TRADE_SCHEDULE.get()),
                Component.translatable("create_afn.schedule.condition.trade_complete"));
        }

        @Override
        public boolean tickCompletion(final Level level, final Train train, final CompoundTag context) {
            // Completion rests entirely on TrainTrades; the context tag is not used.
            return TrainTrades.tradeComplete(train, level.registryAccess());
        }

        @Override
        public MutableComponent getWaitingStatus(final Level level, final Train train, final CompoundTag context) {
            // Separates a train with no trader from one whose trade is still pending.
            return message(TrainTrades.hasTrader(train) ? "waiting_for_trade" : "no_trader");
        }
    }

    private static final class FundsCondition extends LazyTickedScheduleCondition {
        /**
         * True completes when the balance is at or above the threshold; false completes while it
         * is below.
         */
        private final boolean sufficient;
        @Nullable
        private TicketData sample;
        @Nullable
        private TicketCurrency.Key currency;
        /**
         * Never null; it stays EMPTY while no sample is set.
         */
        private ItemStack icon = ItemStack.EMPTY;

        FundsCondition(final boolean sufficient) {
            super(10);
            this.sufficient = sufficient;
            // The default threshold is stored as text under the same key the input widget edits.
            data.putString(THRESHOLD, "100");
        }

        @Override
        public ResourceLocation getId() {
            return sufficient ? FUNDS_SUFFICIENT : FUNDS_INSUFFICIENT;
        }

        @Override
        public int slotsTargeted() {
            return 1;
        }

        @Override
        public ItemStack getItem(final int slot) {
            // Returns a copy, so a caller that alters the stack leaves the held icon unchanged.
            return slot == 0 ? icon.copy() : ItemStack.EMPTY;
        }

        @Override
        public void setItem(final int slot, final ItemStack item) {
            if (slot != 0) {
                return;
            }
            // Paper stands for an icon built by setSample. A tag that fails to parse, or a note
            // that is not a currency, clears the sample.
            if (item.is(Items.PAPER)) {
                final CustomData reference =
                    item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
                setSample(decodeSample(reference.copyTag().getCompound(CURRENCY_SAMPLE)));
                return;
            }
            // A loose note is tried first. Otherwise a storage item lends its sample only when its
            // wallet holds exactly one currency account; zero or several accounts give null.
            var note = TrainTradeScheduleData.looseNote(item);
            if (note == null && item.getItem() instanceof TicketStorageItem) {
                final TicketWalletData wallet = TicketWalletData.read(item);
                if (wallet != null && wallet.currencyAccounts().size() == 1) {
                    note = wallet.currencyAccounts().iterator().next().sample();
                }
            }
            // Keep only the currency identity, as a blank single-unit note
            setSample(note == null ? null : new TicketData(note.owner(), note.ownerName(), note.frequency(),
                note.title(), note.first(), note.second(), new InvoiceSettings(note.title(), "1",
                    TicketFace.BLANK, TicketType.CURRENCY)));
        }

        /**
         * sample, currency and icon change together here, so the key and the icon always match the
         * stored note, or are all cleared.
         */
        private void setSample(@Nullable final TicketData note) {
            sample = note;
            currency = note == null ? null : TicketCurrency.Key.of(note);
            if (note == null) {
                icon = ItemStack.EMPTY;
                return;
            }
            icon = new ItemStack(Items.PAPER);
            icon.set(DataComponents.CUSTOM_NAME, Component.literal(TrainTradeScheduleData.currencyName(note)));
            final CompoundTag reference = new CompoundTag();
            reference.put(CURRENCY_SAMPLE, note.toTag());
            icon.set(DataComponents.CUSTOM_DATA, CustomData.of(reference));
        }

        /**
         * Parse failures and non-currency ticket types both become null.
         */
        @Nullable
        private static TicketData decodeSample(final CompoundTag tag) {
            return TicketData.parse(tag)
                .filter(note -> note.type() == TicketType.CURRENCY)
                .orElse(null);
        }

        @Override
        protected void readAdditional(final HolderLookup.Provider registries, final CompoundTag tag) {
            // Goes through setSample, so a loaded condition also rebuilds its currency key and
            // icon.
            setSample(decodeSample(tag.getCompound(CURRENCY)));
        }

        @Override
        protected void writeAdditional(final HolderLookup.Provider registries, final CompoundTag tag) {
            // Removing the key keeps a cleared sample from lingering in a reused tag.
            if (sample == null) {
                tag.remove(CURRENCY);
                return;
            }
            tag.put(CURRENCY, sample.toTag());
        }

        @Override
        public Pair<ItemStack, Component> getSummary() {
            final BigDecimal threshold = threshold();
            // With sufficient set and a threshold of 100, the text is "≥ " followed by money(100).
            // A missing currency or an unparsable threshold shows the setup message instead.
            return Pair.of(icon, currency == null || threshold == null
                ? message("funds_setup")
                : Component.literal((sufficient ? "≥ " : "< ") + money(threshold)));
        }

        @Override
        public List<Component> getTitleAs(final String type) {
            // The currency line is added only when a sample exists, and it reuses the summary text
            // after the currency name.
            final Component title = super.getTitleAs(type).getFirst();
            if (sample == null) {
                return List.of(title);
            }
            return List.of(title,
                Component.literal(TrainTradeScheduleData.currencyName(sample)).append("  ")
                    .append(getSummary().getSecond()));
        }

        /**
         * Text that parseAmount rejects becomes null, which the summary, the status and the
         * completion check all treat as unconfigured.
         */
        @Nullable
        private BigDecimal threshold() {
            try {
                return TicketCurrency.parseAmount(textData(THRESHOLD));
            } catch (final IllegalArgumentException invalid) {
                return null;
            }
        }

        @Override
        protected boolean lazyTickCompletion(
            final Level level, final Train train, final CompoundTag context
        ) {
            final BigDecimal threshold = threshold();
            // Returning false keeps the train waiting until a currency, a valid threshold and a
            // trader all exist.
            if (currency == null || threshold == null || !TrainTrades.hasTrader(train)) {
                return false;
            }
            final BigDecimal balance = TrainTrades.balance(train, level.registryAccess(), currency);
            // The formatted balance is cached in the context under "Balance". The status is
            // refreshed only when that string changes, so changes too small to alter the formatted
            // value do not trigger a refresh.
            final String current = money(balance);
            if (!current.equals(context.getString("Balance"))) {
                context.putString("Balance", current);
                requestStatusToUpdate(context);
            }
            // compareTo ignores scale, so 100.0 equals 100. With a threshold of 100, a balance of
            // 99.5 compares as -1: the insufficient condition completes and the sufficient one
            // keeps waiting. At exactly 100 only the sufficient one completes.
            final int comparison = balance.compareTo(threshold);
            return sufficient ? comparison >= 0 : comparison < 0;
        }

        @Override
        public MutableComponent getWaitingStatus(
            final Level level, final Train train, final CompoundTag context
        ) {
            // The trader is checked first, so a train without one reports no_trader even when the
            // condition is unconfigured.
            if (!TrainTrades.hasTrader(train)) {
                return message("no_trader");
            }
            final BigDecimal threshold = threshold();
            if (currency == null || threshold == null) {
                return message("funds_setup");
            }
            return message("funds_status",
                money(TrainTrades.balance(train, level.registryAccess(), currency)), money(threshold));
        }

        @Override
        public List<Component> getSecondLineTooltip(final int slot) {
            return List.of(message("currency_sample"));
        }

        @Override
        @OnlyIn(Dist.CLIENT)
        public void initConfigurationWidgets(final ModularGuiLineBuilder builder) {
            // The filter accepts digits with at most one dot, including the empty string. Text
            // that passes the filter but fails parseAmount leaves the condition showing setup.
            builder.addTextInput(0, 110, (widget, label) -> {
                widget.setMaxLength(12_296);
                widget.setFilter(value -> value.matches("[0-9]*(?:[.][0-9]*)?"));
                label.withTooltip(List.of(message("funds_threshold")));
            }, THRESHOLD);
        }
    }

    private static final class LockAction extends ScheduleInstruction {
        /**
         * True sets the timetable-unlock flag; false clears it.
         */
        private final boolean unlock;

        LockAction(final boolean unlock) {
            this.unlock = unlock;
        }

        @Override
        public ResourceLocation getId() {
            return unlock ? UNLOCK : RELOCK;
        }

        @Override
        public boolean supportsConditions() {
            // Takes no wait conditions, because start finishes the entry immediately.
            return false;
        }

        @Override
        public Pair<ItemStack, Component> getSummary() {
            return Pair.of(new ItemStack(unlock ? Items.REDSTONE_TORCH : Items.IRON_INGOT),
                Component.translatable("create_afn.schedule.instruction." + getId().getPath()));
        }

        @Override
        public List<Component> getSecondLineTooltip(final int slot) {
            return List.of(message(unlock ? "unlock_hint" : "relock_hint"));
        }

        @Override
        @Nullable
        public DiscoveredPath start(final ScheduleRuntime runtime, final Level level) {
            // Only the server changes the trade flag; on the client the runtime still advances.
            if (!level.isClientSide()) {
                TrainTrades.setTimetableUnlocked(runtime.train, unlock);
            }
            // No path is returned. Instead the entry index is advanced and the state set to
            // PRE_TRANSIT, so the schedule moves to its next entry rather than travelling for this
            // one.
            runtime.state = ScheduleRuntime.State.PRE_TRANSIT;
            runtime.currentEntry++;
            return null;
        }
    }
}
