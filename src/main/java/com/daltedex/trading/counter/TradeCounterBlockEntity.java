/*
 * Runs a buy-order counter. An owner, recognised by an owner auth board in one of two frequency
 * slots, sets the goods, a goal, a unit price and a ticket currency. Players, or automatic train
 * trades, hand over goods and receive currency notes paid from the single cash slot. Goods are
 * staged into futures slots, the inventory behind the counter, or the internal cargo, and are
 * committed in one InventoryPlan batch together with the cash change and the buyer's side. Cached
 * public values (capacity, payment step, trade readiness) are recomputed by flushPublic whenever
 * publicDirty is set, and are synced to clients as a reduced tag. A redstone-link receiver queues
 * power edges and wireless payloads, which tick() applies in order to toggle the counter open or
 * to run text commands.
 */
package com.daltedex.trading.counter;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.compat.curios.CuriosWallet;
import com.daltedex.compat.curios.CuriosWallet.BeltSlot;
import com.daltedex.data.BoardData;
import com.daltedex.data.WirelessPanelTitle.Ink;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.item.TicketItem;
import com.daltedex.network.AFNWirelessPayloadReceiver;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.BoardTarget;
import com.daltedex.network.PropulsionBoardViewPayload;
import com.daltedex.security.TerminalSecurity;
import com.daltedex.ticket.TicketCarrierPayment;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketFace;
import com.daltedex.ticket.TicketFundingReceipt;
import com.daltedex.ticket.TicketStorageTransfer;
import com.daltedex.ticket.TicketType;
import com.daltedex.ticket.TicketWalletData;
import com.daltedex.trading.BulkTenderInventory;
import com.daltedex.trading.InventoryPlan;
import com.daltedex.trading.TradeGoods;
import com.daltedex.trading.TradeInventoryProtection;
import com.daltedex.trading.TradingStations;
import com.daltedex.trading.train.TrainFuturesExchange;
import com.daltedex.trading.ui.TradeCounterMenu;
import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;
import net.neoforged.neoforge.items.wrapper.PlayerOffhandInvWrapper;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for TradeCounterBlock. The block's FACING property decides which neighbour counts
 * as the rear inventory.
 */
public final class TradeCounterBlockEntity extends SmartBlockEntity {
    public static final int CARGO_SLOTS = 20;
    public static final int FUTURE_SLOTS = 20;
    /**
     * History is kept newest first and is trimmed to this many entries after each trade and when
     * loading.
     */
    private static final int HISTORY_LIMIT = 48;
    /**
     * Limit in code points, not chars, checked by validInscription.
     */
    public static final int INSCRIPTION_LIMIT = 64;
    /**
     * Cap in code points that boundedText applies to every name and text read or stored.
     */
    private static final int TEXT_LIMIT = 64;
    /**
     * configure rejects price strings longer than this many chars before trying to parse them.
     */
    public static final int PRICE_LIMIT = 128;
    /**
     * Size of the player's main inventory wrapper. It is also the index of the offhand inside
     * playerItems, and the slot bound for crediting payouts, so notes are never credited to the
     * offhand.
     */
    private static final int PLAYER_MAIN_SLOTS = 36;
    /**
     * visibleCapacity advertises at least this many items. Goods with a larger max stack size use
     * their own size instead.
     */
    private static final int MAX_VISIBLE_STACK = 99;
    /**
     * quoteSale tries at most this many descending lot sizes before falling back to a single lot.
     */
    private static final int MAX_QUOTE_ATTEMPTS = 16;
    /**
     * Placeholder network key used until rebuildLink takes the real key from frequencySlots.
     */
    private static final Couple<Frequency> EMPTY_FREQUENCIES = Couple.create(
            Frequency.of(ItemStack.EMPTY), Frequency.of(ItemStack.EMPTY));

    /**
     * Internal goods store. stageGoods uses it as the destination when no usable rear inventory
     * exists, and as overflow for futures.
     */
    private final ItemStackHandler cargo = new ItemStackHandler(CARGO_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            // Every change marks the public values dirty, so advertised capacity is recomputed on
            // the next tick.
            inventoryChanged();
        }
    };
    private final ItemStackHandler futures = new CounterFuturesInventory(this::inventoryChanged);
    /**
     * Tender store. Only slot 0 is read or written anywhere here, and it holds either loose
     * currency notes or one carrier (wallet or card holder).
     */
    private final ItemStackHandler cash = new BulkTenderInventory() {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // A wallet is accepted as a single item with readable wallet data. Its accounts are
            // not compared against the selected currency here.
            if (isWallet(stack))
                return stack.getCount() == 1 && TicketWalletData.read(stack) != null;
            // Loose notes and card holders need a tender sample. It must not be the goods'
            // settlement currency, and once a currency is chosen it must share that currency's
            // key.
            TicketData note = tenderSample(stack);
            return note != null
                    && !usesSettlementCurrency(goods, note)
                    && (currency == null || TicketCurrency.Key.of(currency).equals(TicketCurrency.Key.of(note)));
        }

        @Override
        protected int getStackLimit(int slot, ItemStack stack) {
            // Carriers hold account data, so they never stack in the slot.
            return isCarrier(stack) ? 1 : super.getStackLimit(slot, stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            ItemStack stack = getStackInSlot(slot);
            boolean wallet = isWallet(stack);
            // While a wallet stays in the slot and a currency is already chosen, the wallet's
            // first account is not sampled. This keeps an account picked by setCurrency from being
            // overwritten whenever the wallet's contents change.
            TicketData sample = wallet && walletInCash && currency != null ? null : tenderSample(stack);
            // Remembers whether the slot held a wallet so the next change can tell a wallet that
            // stayed apart from a wallet that was just inserted.
            walletInCash = wallet;
            // Inserting tender selects its currency automatically, unless that currency is the one
            // the goods settle in.
            if (sample != null && !usesSettlementCurrency(goods, sample)) currency = sample;
            inventoryChanged();
        }
    };
    /**
     * Created in addBehaviours. Its network key holds the two frequency stacks (slot 0 is the
     * first of the couple), and most ownership checks read through it.
     */
    private TradeCounterFrequencySlots frequencySlots;
    /**
     * Newest trade at the front. See HISTORY_LIMIT.
     */
    private final ArrayDeque<TradeRecord> records = new ArrayDeque<>();

    /**
     * Link events received between ticks, drained in order by tick().
     */
    private final ArrayDeque<CounterSignal> signals = new ArrayDeque<>();

    // A queued link state change, optionally carrying a wireless payload.
    private record CounterSignal(boolean powered, @Nullable AFNWirelessValue value) {}

    /**
     * Power state last reported by the link network while registered. dropLink resets it.
     */
    private boolean receivingPower;

    // Set while the last queued signal is a bare rising edge that a following
    // payload in the same tick replaces.
    private boolean pendingRise;

    /**
     * Command text of the last applied signal, or null for a bare power change. It is saved only
     * while powered.
     */
    private String lastCommand;
    private final UUID receiverId = UUID.randomUUID();
    /**
     * Listener registered with Create's redstone link network only while linkRegistered is true.
     * Its callbacks only queue signals; tick() applies them.
     */
    private final AFNWirelessPayloadReceiver receiver = new AFNWirelessPayloadReceiver() {
        @Override
        public UUID afnWirelessOwnerId() {
            return receiverId;
        }

        @Override
        public void acceptAfnWirelessPayload(AFNWirelessPayloadSnapshot snapshot) {
            // Payloads count only while registered and powered. An unpowered payload is dropped.
            if (!linkRegistered || !receivingPower) return;
            // A bare rising edge queued earlier in the same tick is replaced, so the edge runs the
            // payload's command instead of also toggling the counter open. For example, strength
            // 15 queues (true, null); a payload arriving next turns that entry into (true,
            // "open").
            if (pendingRise) signals.removeLast();
            pendingRise = false;
            // A snapshot without a payload still queues a powered signal with a null value, which
            // applySignal treats like a bare edge.
            signals.addLast(new CounterSignal(true,
                    snapshot.present() ? snapshot.payload().value() : null));
        }

        @Override
        public int getTransmittedStrength() {
            // The counter only listens and never transmits power.
            return 0;
        }

        @Override
        public void setReceivedStrength(int power) {
            // Any positive strength counts as powered, and only actual changes are queued. A rise
            // also sets pendingRise so a payload can replace it.
            boolean active = power > 0;
            if (linkRegistered && receivingPower != active) {
                receivingPower = active;
                pendingRise = active;
                signals.addLast(new CounterSignal(active, null));
            }
        }

        @Override
        public boolean isListening() {
            return true;
        }

        @Override
        public boolean isAlive() {
            // The network treats the receiver as dead once dropLink has run or the block entity is
            // removed.
            return linkRegistered && !isRemoved();
        }

        @Override
        public Couple<Frequency> getNetworkKey() {
            // Returns the key captured by the last rebuildLink, not the live slot contents, so the
            // registered key stays stable until the link is rebuilt.
            return wirelessKey;
        }

        @Override
        public BlockPos getLocation() {
            return worldPosition;
        }
    };
    private Couple<Frequency> wirelessKey = EMPTY_FREQUENCIES;
    private boolean linkRegistered;
    private boolean powered;
    /**
     * Set only during completeTrade's commit. While it is set, another completeTrade call returns
     * false.
     */
    private boolean transaction;
    /**
     * Makes destroyStorage a one-shot operation.
     */
    private boolean storageDestroyed;
    /**
     * Starts true so the first server tick computes the public values.
     */
    private boolean publicDirty = true;
    /**
     * Facing seen at the last indexing. tick() compares it with the block state to detect
     * rotation.
     */
    private Direction indexedFacing;

    /**
     * Cached by flushPublic and sent to clients. maxTradeQuantity and canTrade read these cached
     * values instead of recomputing.
     */
    private int publicCapacity;
    /**
     * Used as a modulo divisor, so it is kept at least 1 here and in readPublic.
     */
    private int publicPaymentStep = 1;
    /**
     * Currency name as received in a tag, shown while currency is null, as on the client, where
     * the note itself is not synced.
     */
    private String publicCurrencyName = "";
    /**
     * Client-side display data for the currency, filled only from client packets.
     */
    private String currencyIssuer = "";
    private TicketFace currencyFace = TicketFace.BLANK;
    private boolean walletInCash;

    @Nullable
    private UUID owner;
    private String ownerName = "";
    /**
     * One-item sample of the wanted goods. Empty means no order.
     */
    private ItemStack goods = ItemStack.EMPTY;
    /**
     * received stays within 0..goal: trades never exceed remaining(), configureOrder raises the
     * goal to the kept progress, and readPublic clamps it.
     */
    private int goal;
    private int received;
    /**
     * configureOrder rejects negative prices, and readAmount falls back to zero, so zero means
     * goods are taken for free.
     */
    private BigDecimal unitPrice = BigDecimal.ZERO;
    /**
     * Selected currency note. With a nonzero price and no currency, wantsTrade is false.
     */
    @Nullable
    private TicketData currency;
    private boolean open = true;
    private boolean tradeReady;
    private boolean automatic;
    private boolean excludeOwnTrains;
    /**
     * Lock flag read from a saved "RearLocked" value. reconcileRearLock passes it once to
     * TradeInventoryProtection and then clears it.
     */
    private boolean legacyRearLock;
    private String inscription = "";
    private Ink inscriptionInk = Ink.DEFAULT;
    @Nullable
    private BlockPos station;
    private String stationName = "";

    public TradeCounterBlockEntity(BlockPos pos, BlockState state) {
        super(AFNBlockEntities.TRADE_COUNTER.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // frequencyStack, rebuildLink and the ownership checks all dereference this field, so it
        // must exist before any of them run.
        frequencySlots = new TradeCounterFrequencySlots(this);
        behaviours.add(frequencySlots);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public ItemStack goods() {
        // Returns a copy so callers cannot change the configured sample.
        return goods.copy();
    }

    public int goal() {
        return goal;
    }

    public int received() {
        return received;
    }

    public int remaining() {
        return goal - received;
    }

    public BigDecimal unitPrice() {
        return unitPrice;
    }

    @Nullable
    public TicketData currency() {
        return currency;
    }

    public String currencyName() {
        // On the server the live note's title wins. Without a note, the name read from the last
        // tag is used.
        return currency == null ? publicCurrencyName : currency.title();
    }

    public String currencyIssuer() {
        return currencyIssuer;
    }

    public TicketFace currencyFace() {
        return currencyFace;
    }

    public boolean open() {
        return open;
    }

    public boolean enabled() {
        // tradeReady is computed by flushPublic and synced, so this also works on the client.
        return open && tradeReady;
    }

    public boolean advertisesOrder() {
        // An order is advertised only with an owner, goods and unfilled quantity. Price and
        // currency are checked separately by wantsTrade.
        return open && owner != null && !goods.isEmpty() && remaining() > 0;
    }

    public boolean automatic() {
        // The automatic flag has no effect without a bound station, as when a station is unbound.
        return automatic && station != null;
    }

    public boolean automaticFor(@Nullable UUID trainOwner) {
        // When excludeOwnTrains is set, trains owned by the counter's owner are refused.
        return automatic() && (!excludeOwnTrains || !Objects.equals(owner, trainOwner));
    }

    public boolean rearLocked() {
        // Checked only on the server; on the client this is always false.
        return owner != null
                && level instanceof ServerLevel server
                && TradeInventoryProtection.ownedRear(server, rearPosition(), owner);
    }

    public String inscription() {
        return inscription;
    }

    public Ink inscriptionInk() {
        return inscriptionInk;
    }

    /**
     * original must equal the current inscription, so an edit based on text someone else has since
     * changed is rejected. Validation runs on the raw text and the stored value is stripped
     * afterwards. Only a real change triggers a public update.
     */
    public boolean editInscription(ServerPlayer player, String original, String updated) {
        if (!mayManage(player) || !inscription.equals(original) || !validInscription(updated))
            return false;
        String value = updated.strip();
        if (!inscription.equals(value)) {
            inscription = value;
            changedPublic();
        }
        return true;
    }

    /**
     * Rejects the section sign, control characters, format characters, surrogates and the Unicode
     * line and paragraph separators. Length is counted in code points, so 64 emoji pass even
     * though they take 128 chars. A surrogate pair counts as one code point, so only lone
     * surrogates reach the SURROGATE check.
     */
    public static boolean validInscription(String value) {
        return value.codePointCount(0, value.length()) <= INSCRIPTION_LIMIT
                && value.codePoints().noneMatch(codePoint -> {
                    int type = Character.getType(codePoint);
                    return codePoint == '\u00A7'
                            || Character.isISOControl(codePoint)
                            || type == Character.FORMAT
                            || type == Character.SURROGATE
                            || codePoint == 0x2028
                            || codePoint == 0x2029;
                });
    }

    public boolean dyeInscription(ServerPlayer player, Ink ink) {
        // Returns false when there is no inscription to colour or the ink is already in use.
        if (!mayManage(player) || inscription.isEmpty() || inscriptionInk.equals(ink)) return false;
        inscriptionInk = ink;
        changedPublic();
        return true;
    }

    public ItemStackHandler cargo() {
        return cargo;
    }

    public ItemStackHandler cash() {
        return cash;
    }

    public ItemStackHandler futures() {
        return futures;
    }

    @Nullable
    public BlockPos station() {
        return station;
    }

    public Direction facing() {
        return getBlockState().getValue(TradeCounterBlock.FACING);
    }

    public BlockPos rearPosition() {
        // The rear neighbour sits on the side opposite FACING.
        return worldPosition.relative(facing().getOpposite());
    }

    public boolean canManage(Player player) {
        // Being the owner is not enough: one of the owner's own auth boards must still be
        // installed in a frequency slot, so removing both boards revokes management. This method
        // takes a plain Player and needs no server state.
        return player != null
                && owner != null && owner.equals(player.getUUID())
                && !player.isSpectator()
                && (isOwnerBoard(frequencyStack(0)) || isOwnerBoard(frequencyStack(1)));
    }

    public boolean mayManage(ServerPlayer player) {
        // Adds the server-side checks for build permission and reach on top of canManage.
        return canManage(player) && player.mayBuild() && accessible(player);
    }

    private boolean accessible(ServerPlayer player) {
        // The final check makes sure this object is still the block entity at its position, so a
        // replaced or stale instance refuses all actions.
        return !isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && player.level() == level
                && player.canInteractWithBlock(worldPosition, 0.0D)
                && level.mayInteract(player, worldPosition)
                && level.getBlockEntity(worldPosition) == this;
    }

    private boolean canConfigureFrequencies(ServerPlayer player) {
        // An unowned counter lets any player with build permission and reach configure its
        // frequencies. That is how writeFrequencyReference lets a player claim it.
        return (owner == null || owner.equals(player.getUUID()))
                && player.mayBuild()
                && accessible(player);
    }

    /**
     * Sneaking clears the slot. A carried item replaces the slot unless that would swap a board
     * for a plain item, or an owner board for anything but another owner board. Otherwise the
     * board viewer opens when reading is allowed, or a locked message is shown for boards.
     */
    public void useFrequencySlot(ServerPlayer player, int slot, ItemStack carried) {
        if (!canConfigureFrequencies(player)) {
            player.displayClientMessage(Component.translatable(
                    "gui.create_afn.trading.access_denied"), true);
            return;
        }
        ItemStack existing = frequencyStack(slot);
        if (player.isShiftKeyDown()) setFrequencyReference(player, slot, ItemStack.EMPTY);
        else if (!carried.isEmpty() && (!AFNItems.isBoard(existing)
                || AFNItems.isBoard(carried) && (!isOwnerBoard(existing) || isOwnerBoard(carried)))) {
            setFrequencyReference(player, slot, carried);
        } else if (mayReadFrequency(player, slot)) {
            // The boolean marks the first slot. Whether the viewer may edit is decided here, on
            // the server.
            PacketDistributor.sendToPlayer(player, new PropulsionBoardViewPayload(
                    BoardTarget.block(worldPosition, slot == 0), existing, mayEditFrequency(player, slot)));
        } else if (AFNItems.isBoard(existing)) {
            player.displayClientMessage(Component.translatable("message.create_afn.terminal_locked"), true);
        }
    }

    /**
     * Fails when terminal security or the board's write list refuses the player, or when the
     * installed board is installation-locked.
     */
    private boolean setFrequencyReference(ServerPlayer player, int slot, ItemStack stack) {
        if (!TerminalSecurity.canRemoveFromTerminal(frequencySlots, player.getUUID())
                || AFNItems.isAuthBoard(stack) && !BoardData.from(stack).canWrite(player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.create_afn.no_write_permission"), true);
            return false;
        }
        ItemStack current = frequencyStack(slot);
        if (BoardData.isInstallationLocked(current)) {
            player.displayClientMessage(Component.translatable("message.create_afn.auth_board_fixed"), true);
            return false;
        }
        ItemStack partner = frequencyStack(1 - slot);
        // Clearing the last owner board, when the partner slot holds none, releases the counter
        // entirely. A locked partner blocks this, because releaseOwner empties both slots.
        if (stack.isEmpty() && isOwnerBoard(current) && !isOwnerBoard(partner)) {
            if (BoardData.isInstallationLocked(partner)) {
                player.displayClientMessage(Component.translatable("message.create_afn.auth_board_fixed"), true);
                return false;
            }
            return releaseOwner(player);
        }
        writeFrequencyReference(player, slot, stack, false);
        return true;
    }

    private boolean isOwnerBoard(ItemStack stack) {
        return owner != null
                && AFNItems.isAuthBoard(stack)
                && owner.equals(stack.get(AFNDataComponents.OWNER));
    }

    /**
     * Returns the cash tender, then every cargo slot, then every futures slot to the player's main
     * inventory, all planned before anything moves. If any stack fails to fit, or the commit
     * fails, the counter stays owned and unchanged. The rear inventory is not touched.
     */
    private boolean releaseOwner(ServerPlayer player) {
        InventoryPlan playerPlan = new InventoryPlan(new PlayerMainInvWrapper(player.getInventory()));
        InventoryPlan cargoPlan = new InventoryPlan(cargo);
        InventoryPlan cashPlan = new InventoryPlan(cash);
        InventoryPlan futurePlan = new InventoryPlan(futures);
        ItemStack tender = cashPlan.get(0);
        if (playerPlan.append(tender, tender.getCount()) != tender.getCount()) {
            return cannotReturnStock(player);
        }
        cashPlan.set(0, ItemStack.EMPTY);
        for (int slot = 0; slot < cargo.getSlots(); slot++) {
            ItemStack stock = cargoPlan.get(slot);
            if (playerPlan.append(stock, stock.getCount()) != stock.getCount()) {
                return cannotReturnStock(player);
            }
            cargoPlan.set(slot, ItemStack.EMPTY);
        }
        for (int slot = 0; slot < futures.getSlots(); slot++) {
            ItemStack stock = futurePlan.get(slot);
            if (playerPlan.append(stock, stock.getCount()) != stock.getCount()) {
                return cannotReturnStock(player);
            }
            futurePlan.set(slot, ItemStack.EMPTY);
        }
        if (!InventoryPlan.commit(playerPlan, cargoPlan, cashPlan, futurePlan)) {
            return cannotReturnStock(player);
        }
        // Only after the items are back with the player are the protection, ownership, order,
        // inscription, station and history reset.
        TradeInventoryProtection.release(this);
        owner = null;
        ownerName = "";
        goods = ItemStack.EMPTY;
        goal = 0;
        received = 0;
        unitPrice = BigDecimal.ZERO;
        currency = null;
        publicCurrencyName = "";
        open = true;
        automatic = false;
        excludeOwnTrains = false;
        legacyRearLock = false;
        inscription = "";
        inscriptionInk = Ink.DEFAULT;
        station = null;
        stationName = "";
        records.clear();
        // Both frequency slots are cleared. rebuildLink then finds no owner and leaves the
        // receiver unregistered.
        frequencySlots.writeSlot(0, ItemStack.EMPTY, false);
        frequencySlots.writeSlot(1, ItemStack.EMPTY, false);
        rebuildLink();
        TradingStations.changed(this);
        changedPublic();
        // The open menu is closed once it reports itself invalid for the player after the owner
        // has been cleared.
        if (player.containerMenu instanceof TradeCounterMenu open && !open.stillValid(player)) {
            player.closeContainer();
        }
        return true;
    }

    private static boolean cannotReturnStock(ServerPlayer player) {
        player.displayClientMessage(Component.translatable(
                "gui.create_afn.trading.release_inventory_full"), true);
        return false;
    }

    private void writeFrequencyReference(ServerPlayer player, int slot, ItemStack stack, boolean editBoard) {
        // Installing an identical stack changes nothing and keeps the current link state.
        if (ItemStack.isSameItemSameComponents(frequencyStack(slot), stack)) return;
        // A counter is claimed when an auth board whose OWNER is the placing player is installed
        // while it has no owner.
        if (owner == null && AFNItems.isAuthBoard(stack)
                && player.getUUID().equals(stack.get(AFNDataComponents.OWNER))) {
            owner = player.getUUID();
            ownerName = boundedText(player.getGameProfile().getName());
        }
        frequencySlots.writeSlot(slot, stack, editBoard);
        // The signal state is reset before the link is rebuilt, so the new frequency starts
        // unpowered and a held signal from the old frequency is not carried over.
        resetSignal();
        rebuildLink();
        changedPublic();
    }

    private ItemStack frequencyStack(int slot) {
        // get(true) selects the first frequency of the couple, so slot 0 maps to the first and any
        // other value to the second.
        return frequencySlots.getNetworkKey().get(slot == 0).getStack();
    }

    public ItemStack installedFrequency(int slot) {
        // Returns a copy so callers cannot change the installed stack.
        return frequencyStack(slot).copy();
    }

    public LinkBehaviour frequencyLink() {
        return frequencySlots;
    }

    public boolean mayReadFrequency(ServerPlayer player, int slot) {
        return canConfigureFrequencies(player)
                && AFNItems.isBoard(frequencyStack(slot))
                && TerminalSecurity.canReadTerminal(frequencySlots, player.getUUID());
    }

    private boolean mayEditFrequency(ServerPlayer player, int slot) {
        return mayReadFrequency(player, slot)
                && TerminalSecurity.canEditBoard(frequencySlots, frequencyStack(slot), player.getUUID());
    }

    /**
     * An empty replacement is routed through the normal removal path, including owner release.
     * Otherwise the item type must be unchanged, a board's owner cannot be altered, and an
     * installation-locked board accepts only an edit whose data equals the current data with the
     * lock turned off.
     */
    public boolean editFrequency(ServerPlayer player, int slot, ItemStack replacement) {
        if (!mayReadFrequency(player, slot)) return false;
        if (replacement.isEmpty()) return setFrequencyReference(player, slot, replacement);
        if (!mayEditFrequency(player, slot)) return false;
        ItemStack current = frequencyStack(slot);
        if (!current.is(replacement.getItem())) return false;
        BoardData currentData = BoardData.from(current), updatedData = BoardData.from(replacement);
        if ((currentData.owner().isPresent() && !currentData.owner().equals(updatedData.owner()))
                || (currentData.installationLocked()
                && !currentData.withInstallationLocked(false).equals(updatedData))) {
            return false;
        }
        writeFrequencyReference(player, slot, replacement, true);
        return true;
    }

    /**
     * Only on the server and only when the station differs. Binding turns automatic trading on and
     * unbinding turns it off.
     */
    public void bindStation(@Nullable BlockPos station, String name) {
        if (level instanceof ServerLevel && !Objects.equals(this.station, station)) {
            this.station = station == null ? null : station.immutable();
            stationName = station == null ? "" : stationName(name);
            automatic = this.station != null;
            TradingStations.changed(this);
            changedPublic();
        }
    }

    private String stationName(String fallback) {
        // The name comes from TradingStations when the station resolves, and from the given
        // fallback otherwise, bounded either way.
        return boundedText(TradingStations.stationName(level, station).orElse(fallback));
    }

    /**
     * Wraps configureOrder for a player: management rights, a non-negative goal and a parseable
     * price string are required. The current open state is kept and progress is not reset.
     */
    public boolean configure(ServerPlayer player, ItemStack sample, int goal, String price) {
        if (!mayManage(player) || goal < 0 || price.length() > PRICE_LIMIT) return false;
        final BigDecimal amount;
        try {
            amount = TicketCurrency.parseAmount(price);
        } catch (IllegalArgumentException exception) {
            return false;
        }
        // Checked against the raw sample here. configureOrder checks again against the normalised
        // goods.
        if (usesSettlementCurrency(sample, currency)) return rejectSameCurrency(player);
        return configureOrder(sample, goal, amount, open, false);
    }

    /**
     * Changing the goods or requesting a reset clears progress; the goal never
     * drops below the progress that is kept.
     */
    public boolean configureOrder(ItemStack sample, int goal, BigDecimal price, boolean open, boolean resetReceived) {
        // The owner board requirement is checked again, because automated callers may not go
        // through mayManage.
        if (!(level instanceof ServerLevel) || isRemoved() || owner == null
                || !isOwnerBoard(frequencyStack(0)) && !isOwnerBoard(frequencyStack(1))
                || goal < 0 || price.signum() < 0) return false;
        ItemStack goods = TradeGoods.sample(sample);
        // Goods with a goal of zero are rejected, while empty goods with goal zero are allowed and
        // clear the order.
        if (!goods.isEmpty() && goal == 0 || usesSettlementCurrency(goods, currency)) return false;
        boolean itemChanged = !ItemStack.isSameItemSameComponents(this.goods, goods);
        // Example: with 30 received of the same goods and a requested goal of 20, the goal becomes
        // 30 and the order counts as filled. If the goods change, progress drops to 0 and the goal
        // stays 20.
        int baseProgress = resetReceived || itemChanged ? 0 : received;
        int nextGoal = Math.max(baseProgress, goal);
        // When nothing would change it returns true without touching state, which avoids a public
        // flush.
        if (!itemChanged && this.goal == nextGoal && received == baseProgress
                && unitPrice.compareTo(price) == 0 && this.open == open)
            return true;
        this.goods = goods;
        received = baseProgress;
        this.goal = nextGoal;
        unitPrice = price;
        this.open = open;
        changedPublic();
        return true;
    }

    /**
     * Selects the currency the counter pays in. With a wallet in the cash slot, the choice must be
     * one of the wallet's accounts, or, if the wallet yields none, one of the player's currencies.
     */
    public boolean setCurrency(ServerPlayer player, TicketData sample) {
        if (!mayManage(player) || sample == null || sample.type() != TicketType.CURRENCY) return false;
        TicketCurrency.Key selected = TicketCurrency.Key.of(sample);
        if (usesSettlementCurrency(goods, sample)) return rejectSameCurrency(player);
        ItemStack tender = cash.getStackInSlot(0);
        if (isWallet(tender)) {
            TicketData account = currencyOptions(player, tender).get(selected);
            if (account == null) return false;
            currency = account;
            changedPublic();
            return true;
        }

        // With loose notes in the cash slot, only their own currency can be chosen. The loose note
        // is kept as the sample in preference to a held one.
        TicketData loose = tenderSample(tender);
        if (loose != null && !selected.equals(TicketCurrency.Key.of(loose))) return false;
        TicketData held = availableCurrencies(player).get(selected);
        if (held == null && loose == null) return false;
        currency = loose == null ? held : loose;
        changedPublic();
        return true;
    }

    /**
     * Collects from the main inventory, the offhand and equipped Curios belt slots in that order.
     * The first note found for each key wins, and the LinkedHashMap keeps that discovery order.
     */
    public static Map<TicketCurrency.Key, TicketData> availableCurrencies(Player player) {
        Map<TicketCurrency.Key, TicketData> currencies = new LinkedHashMap<>();
        player.getInventory().items.forEach(stack -> addCurrencies(currencies, stack));
        addCurrencies(currencies, player.getOffhandItem());
        for (BeltSlot slot : CuriosWallet.equipped(player)) addCurrencies(currencies, slot.get());
        return currencies;
    }

    /** Wallet contents are authoritative once a Trade Counter has one in its cash slot. */
    public static Map<TicketCurrency.Key, TicketData> currencyOptions(Player player, ItemStack tender) {
        if (isWallet(tender)) {
            Map<TicketCurrency.Key, TicketData> wallet = new LinkedHashMap<>();
            addCurrencies(wallet, tender);
            if (!wallet.isEmpty()) return wallet;
        }
        return availableCurrencies(player);
    }

    /**
     * Loose notes contribute themselves. Carriers contribute one sample per account, using the
     * account's stored note of the sample's amount when there is one.
     */
    private static void addCurrencies(Map<TicketCurrency.Key, TicketData> currencies, ItemStack stack) {
        TicketData note = currencyOf(stack);
        if (note != null) {
            currencies.putIfAbsent(TicketCurrency.Key.of(note), note);
        } else if (isCarrier(stack)) {
            TicketWalletData data = TicketWalletData.read(stack);
            if (data == null) return;
            for (int slot = 0; data.validIndex(slot); slot++) {
                TicketWalletData.Entry entry = data.get(slot);
                if (entry == null || entry.currency() == null) continue;
                TicketCurrency account = entry.currency();
                TicketData sample = account.sample();
                TicketData latest = account.notes().get(TicketType.amount(sample.value()));
                if (latest != null) sample = latest;
                currencies.putIfAbsent(TicketCurrency.Key.of(sample), sample);
            }
        }
    }

    /**
     * Every action requires mayManage. REFRESH zeroes progress so the whole goal can be filled
     * again.
     */
    public boolean manage(ServerPlayer player, Action action) {
        if (!mayManage(player)) return false;
        return switch (action) {
            case TOGGLE_OPEN -> {
                open = !open;
                changedPublic();
                yield true;
            }
            case REFRESH -> {
                received = 0;
                changedPublic();
                yield true;
            }
            case TOGGLE_AUTOMATIC -> {
                if (station == null) {
                    yield false;
                }
                automatic = !automatic;
                changedPublic();
                yield true;
            }
            case REFUND_EXCESS -> refund(player);
            case TOP_UP -> topUp(player);
            case TOGGLE_EXCLUDE_OWN_TRAINS -> {
                excludeOwnTrains = !excludeOwnTrains;
                // This flag is not part of the public tag, so saving is enough and no client flush
                // is needed.
                setChanged();
                yield true;
            }
            case TOGGLE_REAR_LOCK -> {
                // A false result from TradeInventoryProtection leaves everything unchanged and
                // reports failure.
                if (!TradeInventoryProtection.toggle(this, player)) yield false;
                changedPublic();
                yield true;
            }
            case CLEAR_HISTORY -> {
                // History is sent only in menu and save snapshots, so no public flush is needed.
                records.clear();
                setChanged();
                yield true;
            }
        };
    }

    private boolean wantsTrade() {
        // Free orders need no currency. Priced ones need one that is not the goods' own settlement
        // currency.
        return advertisesOrder() && (unitPrice.signum() == 0 || currency != null)
                && !usesSettlementCurrency(goods, currency);
    }

    private static boolean usesSettlementCurrency(ItemStack goods, @Nullable TicketData currency) {
        // A missing currency never counts as a conflict.
        return currency != null && TradeGoods.isSettlementCurrency(goods, TicketCurrency.Key.of(currency));
    }

    private static boolean rejectSameCurrency(ServerPlayer player) {
        player.displayClientMessage(Component.translatable(
                "gui.create_afn.trading.same_currency_goods"), true);
        return false;
    }

    @Nullable
    private static TicketData currencyOf(ItemStack stack) {
        // Only ticket items whose data is of type CURRENCY count as notes. Anything else yields
        // null.
        return stack.getItem() instanceof TicketItem
                ? TicketData.fromStack(stack)
                    .filter(data -> data.type() == TicketType.CURRENCY)
                    .orElse(null)
                : null;
    }

    private static boolean isWallet(ItemStack stack) {
        return stack.is(AFNItems.TICKET_WALLET.get());
    }

    private static boolean isCarrier(ItemStack stack) {
        return isWallet(stack) || stack.getItem() instanceof TicketCardHolderItem;
    }

    @Nullable
    private static TicketCurrency carrierAccount(ItemStack stack, @Nullable TicketData hint) {
        if (!isCarrier(stack) || stack.getCount() != 1) return null;
        TicketWalletData data = TicketWalletData.read(stack);
        if (data == null) return null;
        if (hint != null) return data.account(hint);
        for (int slot = 0; data.validIndex(slot); slot++) {
            TicketWalletData.Entry entry = data.get(slot);
            if (entry != null && entry.currency() != null) return entry.currency();
        }
        return null;
    }

    @Nullable
    private static TicketData tenderSample(ItemStack stack) {
        // Carriers contribute their first account's sample. Everything else is read as a loose
        // note.
        TicketCurrency account = carrierAccount(stack, null);
        return account == null ? currencyOf(stack) : account.sample();
    }

    /** Checks whether a stack could serve as tender, without inserting it. */
    public static boolean isCashTender(ItemStack stack) {
        // A wallet with readable data qualifies even without accounts, so it can be inserted and
        // filled later. Other stacks need a readable currency sample.
        return isWallet(stack)
                ? TicketWalletData.read(stack) != null
                : tenderSample(stack) != null;
    }

    /** Deposits up to {@code amount} of the stack as tender and returns what is left of it. */
    public ItemStack depositCash(ItemStack stack, int amount) {
        if (amount < 1 || amount > stack.getCount()) return stack;
        ItemStack existing = cash.getStackInSlot(0);
        if (isCarrier(existing)) {
            if (currencyOf(stack) == null || !cash.isItemValid(0, stack)) return stack;
            ItemStack carrier = existing.copy(), deposited = stack.copyWithCount(amount);
            // The deposit runs on copies. The count left in deposited afterwards is treated as not
            // stored and added back to what is returned: depositing 4 of 10 with 1 left over
            // returns 7.
            if (!TicketStorageTransfer.deposit(carrier, deposited, 0, "", null, -1).success()) return stack;
            cash.setStackInSlot(0, carrier);
            return stack.copyWithCount(stack.getCount() - amount + deposited.getCount());
        }
        TicketData currentNote = currencyOf(existing), incomingNote = currencyOf(stack);
        if (currentNote != null && incomingNote != null && TicketCurrency.sameDenomination(currentNote, incomingNote)) {
            // Example: 60 notes held and a slot limit of 64; depositing 10 stores 4 and returns 6.
            int capacity = Math.min(amount, cash.getSlotLimit(0) - existing.getCount());
            if (capacity == 0) return stack;
            // Setting the slot directly avoids insertItem, and onContentsChanged still fires.
            cash.setStackInSlot(0, stack.copyWithCount(existing.getCount() + capacity));
            return stack.copyWithCount(stack.getCount() - capacity);
        }
        int remaining = cash.insertItem(0, stack.copyWithCount(amount), false).getCount();
        return stack.copyWithCount(stack.getCount() - amount + remaining);
    }

    /**
     * For a carrier, returns the balance of the account matching the selected currency. For loose
     * notes, it is face amount times count, so 12 notes of 5 give 60. Anything else counts as
     * zero.
     */
    public BigDecimal balance() {
        ItemStack tender = cash.getStackInSlot(0);
        TicketCurrency account = carrierAccount(tender, currency);
        if (account != null) return account.balance();
        TicketData note = currencyOf(tender);
        return note == null
                ? BigDecimal.ZERO
                : TicketType.amount(note.value()).multiply(BigDecimal.valueOf(tender.getCount()));
    }

    private BigDecimal neededFunds() {
        // Money still needed to pay for the rest of the goal at the current price.
        return unitPrice.multiply(BigDecimal.valueOf(remaining()));
    }

    /**
     * Returns loose notes beyond what the rest of the goal needs. Example: need 23, notes of 5, 10
     * held; keep is ceil(4.6) = 5, so 5 are refunded. With nothing left to buy, every note is
     * refunded.
     */
    private boolean refund(ServerPlayer player) {
        ItemStack tender = cash.getStackInSlot(0);
        if (isCarrier(tender)) return refundCarrier(player, tender);
        TicketData note = currencyOf(tender);
        if (note == null) return false;
        BigDecimal need = neededFunds();
        int keep = need.divide(TicketType.amount(note.value()), 0, RoundingMode.CEILING)
                .min(BigDecimal.valueOf(tender.getCount())).intValueExact();
        int refund = tender.getCount() - keep;
        if (refund == 0) return false;

        InventoryPlan source = new InventoryPlan(cash);
        TicketFundingReceipt receipt = new TicketFundingReceipt(player);
        // The player must be able to receive every refunded note, and removing them from the cash
        // slot must succeed before the receipt commits both sides.
        if (receipt.receive(tender.copyWithCount(refund)) != refund
                || !source.remove(0, refund)
                || !receipt.commit(source)) return false;
        receipt.reportOverflow();
        return true;
    }

    private boolean refundCarrier(ServerPlayer player, ItemStack carrier) {
        // The surplus is the carrier's balance minus what the remaining goal needs. Payout is
        // planned as notes taken from the carrier, and the updated carrier replaces the slot.
        BigDecimal remaining = balance().subtract(neededFunds());
        if (currency == null || remaining.signum() <= 0) return false;
        TicketCarrierPayment.Payment payment = TicketCarrierPayment.plan(
                List.of(carrier), TicketCurrency.Key.of(currency), remaining);
        if (payment == null) return false;
        TicketFundingReceipt receipt = new TicketFundingReceipt(player);
        for (ItemStack note : payment.notes()) {
            if (receipt.receive(note) != note.getCount()) return false;
        }
        InventoryPlan source = new InventoryPlan(cash);
        source.set(0, payment.carriers().getFirst());
        if (!receipt.commit(source)) return false;
        receipt.reportOverflow();
        return true;
    }

    /**
     * Moves enough notes from the player to cover the rest of the goal. It takes loose notes from
     * the main inventory and offhand first, then carriers in those slots, then worn Curios
     * wallets. Everything is planned first and committed together, or nothing happens.
     */
    private boolean topUp(ServerPlayer player) {
        if (currency == null || neededFunds().signum() <= 0) return false;
        ItemStack current = cash.getStackInSlot(0);
        boolean carrier = isCarrier(current);
        ItemStack template = current;
        // For a carrier or an empty slot, a ticket stack is built as the template, from the
        // carrier's stored note of the currency's amount when present, otherwise from the currency
        // sample.
        if (carrier || template.isEmpty()) {
            TicketCurrency existing = carrierAccount(current, currency);
            TicketData sample = existing == null
                    ? null
                    : existing.notes().get(TicketType.amount(currency.value()));
            template = new ItemStack(AFNItems.TICKET.get());
            template.set(AFNDataComponents.TICKET_DATA, (sample == null ? currency : sample).toTag());
        }
        TicketData target = currencyOf(template);
        if (target == null) return false;
        int slotLimit = cash.getSlotLimit(0);
        BigDecimal needed = neededFunds();
        // Only a carrier's balance counts here. Loose notes already held are subtracted as a count
        // afterwards. Example: need 23, notes of 5, 2 loose held; quantity is 5, so 3 are
        // required.
        BigDecimal balance = carrier ? balance() : BigDecimal.ZERO;
        BigDecimal shortfall = needed.subtract(balance);
        BigDecimal noteAmount = TicketType.amount(target.value());
        BigDecimal quantity = shortfall.divide(noteAmount, 0, RoundingMode.CEILING);
        // The total note count must fit one cash slot.
        if (quantity.compareTo(BigDecimal.valueOf(slotLimit)) > 0) return false;
        int currentCount = carrier ? 0 : current.getCount();
        if (quantity.signum() <= 0) return false;
        int required = quantity.intValueExact() - currentCount;
        if (required <= 0) return false;

        CombinedInvWrapper inventory = playerItems(player.getInventory());
        InventoryPlan source = new InventoryPlan(inventory);
        int remaining = required;
        ItemStack withdrawn = template;
        // withdrawn tracks the last source of notes, so the deposit copies the notes the player
        // actually held.
        for (int slot = 0; slot < inventory.getSlots() && remaining > 0; slot++) {
            ItemStack held = source.get(slot);
            TicketData note = currencyOf(held);
            if (note == null || !TicketCurrency.sameDenomination(note, target)) continue;
            int amount = Math.min(held.getCount(), remaining);
            if (source.remove(slot, amount)) {
                withdrawn = held;
                remaining -= amount;
            }
        }
        for (int slot = 0; slot < inventory.getSlots() && remaining > 0; slot++) {
            // Carriers in the player's inventory are asked for notes matching the target, for what
            // is still missing.
            TicketWalletData.NoteWithdrawal withdrawal =
                    TicketWalletData.planNoteWithdrawal(source.get(slot), target, remaining);
            if (withdrawal == null) continue;
            source.set(slot, withdrawal.carrier());
            remaining -= withdrawal.notes();
            withdrawn = withdrawal.sample();
        }
        // The worn-wallet plan exists only when still needed, and is added to the commit only
        // then.
        InventoryPlan wornPlan = null;
        if (remaining > 0) {
            var worn = CuriosWallet.inventory(player);
            wornPlan = new InventoryPlan(worn);
            for (int slot = 0; slot < worn.getSlots() && remaining > 0; slot++) {
                TicketWalletData.NoteWithdrawal withdrawal =
                        TicketWalletData.planNoteWithdrawal(wornPlan.get(slot), target, remaining);
                if (withdrawal == null) continue;
                wornPlan.set(slot, withdrawal.carrier());
                remaining -= withdrawal.notes();
                withdrawn = withdrawal.sample();
            }
        }
        // If partial coverage remains, the method stops before any plan is committed.
        if (remaining != 0) return false;

        InventoryPlan cashTarget = new InventoryPlan(cash);
        if (carrier) {
            ItemStack updatedCarrier = current.copy();
            if (!TicketStorageTransfer.deposit(updatedCarrier,
                    withdrawn.copyWithCount(required), -1, "", null, -1).success())
                return false;
            cashTarget.set(0, updatedCarrier);
        }
        else cashTarget.set(0, withdrawn.copyWithCount(currentCount + required));
        return wornPlan == null
                ? InventoryPlan.commit(source, cashTarget)
                : InventoryPlan.commit(wornPlan, source, cashTarget);
    }

    public boolean accepts(ItemStack stack) {
        // Items must match the goods sample's item and components exactly.
        return !goods.isEmpty() && !stack.isEmpty() && ItemStack.isSameItemSameComponents(goods, stack);
    }

    /**
     * Uses only cached public values, so it also works on the client. Example: step 4, capacity
     * 30, 64 held; the maximum is 28, so 28 passes and 30 does not.
     */
    public boolean canTrade(ItemStack stack, int quantity) {
        return quantity > 0 && quantity <= maxTradeQuantity(stack)
                && quantity % publicPaymentStep == 0;
    }

    public int maxTradeQuantity(ItemStack stack) {
        if (!enabled() || !accepts(stack)) return 0;
        // Limited by the offered stack and the advertised capacity, then rounded down to a
        // multiple of the payment step.
        int quantity = Math.min(stack.getCount(), publicCapacity);
        return quantity - quantity % publicPaymentStep;
    }

    /**
     * A quote that the train trade method checks again: the price must be unchanged and the payout
     * notes identical.
     */
    public record CounterSale(int quantity, List<ItemStack> payout, BigDecimal unitPrice) {}

    @Nullable
    public CounterSale quoteSale(ItemStack stack, int maximumQuantity) {
        if (!(level instanceof ServerLevel) || !wantsTrade() || !accepts(stack) || maximumQuantity <= 0) return null;
        return TradeInventoryProtection.authorized(() -> quoteSale(
                inventoryCapacity(Math.min(maximumQuantity, cashCapacity())), paymentStep()));
    }

    @Nullable
    private CounterSale quoteSale(int quantity, int step) {
        quantity -= quantity % step;
        for (int attempt = 0; quantity > 0 && attempt < MAX_QUOTE_ATTEMPTS;
                attempt++, quantity -= step) {
            TicketCarrierPayment.Payment payment = payout(quantity);
            if (payment != null) return new CounterSale(quantity, payment.notes(), unitPrice);
        }
        TicketCarrierPayment.Payment payment = quantity >= step ? payout(step) : null;
        return payment == null ? null : new CounterSale(step, payment.notes(), unitPrice);
    }

    public boolean trade(ServerPlayer player, InteractionHand hand, int quantity) {
        return playerTrade(player, hand, quantity, false) == TradeResult.AVAILABLE;
    }

    public boolean canTrade(ServerPlayer player, InteractionHand hand, int quantity) {
        return playerTrade(player, hand, quantity, true) == TradeResult.AVAILABLE;
    }

    /**
     * The offered goods are taken from the hand slot (offhand index 36) in a plan over main
     * inventory and offhand. If no exact payout exists, the result is INSUFFICIENT_FUNDS when the
     * balance is short, and INEXACT when funds and space exist but the notes cannot make the
     * amount, such as a total of 3 with only 5-notes. With simulate set, completeTrade stops
     * before committing.
     */
    public TradeResult playerTrade(ServerPlayer player, InteractionHand hand, int quantity, boolean simulate) {
        if (!wantsTrade() || !accessible(player) || !accepts(player.getItemInHand(hand))
                || quantity < 1 || quantity > remaining()) return TradeResult.UNAVAILABLE;
        return TradeInventoryProtection.authorized(() -> {
            InventoryPlan dues = new InventoryPlan(playerItems(player.getInventory()));
            if (!dues.remove(playerHandSlot(player.getInventory(), hand), quantity)) return TradeResult.UNAVAILABLE;
            TicketCarrierPayment.Payment payment = payout(quantity);
            if (payment == null) {
                BigDecimal total = unitPrice.multiply(BigDecimal.valueOf(quantity));
                if (balance().compareTo(total) < 0) return TradeResult.INSUFFICIENT_FUNDS;
                return inventoryCapacity(quantity) >= quantity
                        ? TradeResult.INEXACT : TradeResult.UNAVAILABLE;
            }
            // Payout notes may use only the 36 main slots, and every note must fit before the
            // goods are staged.
            return creditPayout(dues, payment.notes(), PLAYER_MAIN_SLOTS)
                    && completeTrade(dues, player.getGameProfile().getName(), quantity, payment, simulate)
                    ? TradeResult.AVAILABLE : TradeResult.UNAVAILABLE;
        });
    }

    /**
     * append is bounded to the first slots positions. A partial fit fails the whole payout.
     */
    private static boolean creditPayout(InventoryPlan plan, List<ItemStack> notes, int slots) {
        for (ItemStack note : notes) {
            if (plan.append(note, note.getCount(), slots) != note.getCount()) return false;
        }
        return true;
    }

    /**
     * Train trade against a prior quote. The caller supplies the destination plan for the payout
     * notes. If the price or the freshly planned notes differ from the quote, it returns false.
     */
    public boolean trade(InventoryPlan destination, @Nullable UUID trainOwner, String traderName,
            CounterSale quoted) {
        int quantity = quoted.quantity();
        if (!(level instanceof ServerLevel) || !wantsTrade()
                || !automaticFor(trainOwner) || quantity <= 0 || quantity > remaining()
                || !unitPrice.equals(quoted.unitPrice())) return false;
        return TradeInventoryProtection.authorized(() -> {
            TicketCarrierPayment.Payment payment = payout(quantity);
            return payment != null && samePayout(payment.notes(), quoted.payout())
                    && completeTrade(destination, traderName, quantity, payment, false);
        });
    }

    private static boolean samePayout(List<ItemStack> current, List<ItemStack> quoted) {
        // Order matters, and ItemStack.matches compares counts as well as items and components.
        if (current.size() != quoted.size()) return false;
        for (int slot = 0; slot < current.size(); slot++)
            if (!ItemStack.matches(current.get(slot), quoted.get(slot))) return false;
        return true;
    }

    /**
     * Stages the goods, replaces the cash slot with the payment's updated tender, and commits
     * goods, destination and cash in one batch. Progress, history and sound follow only a
     * successful commit.
     */
    private boolean completeTrade(InventoryPlan destination, String traderName, int quantity,
            TicketCarrierPayment.Payment payment, boolean simulate) {
        // The order is checked again here because the caller's lambda runs after earlier checks.
        if (transaction || !wantsTrade() || quantity <= 0 || quantity > remaining()) return false;
        ArrayList<InventoryPlan> stock = new ArrayList<>(3);
        // Every unit must find space, otherwise nothing is committed.
        if (stageGoods(quantity, stock) != quantity) return false;
        InventoryPlan cashPlan = new InventoryPlan(cash);
        cashPlan.set(0, payment.carriers().getFirst());
        if (simulate) return true;

        transaction = true;
        try {
            stock.add(destination);
            stock.add(cashPlan);
            if (!InventoryPlan.commit(stock.toArray(InventoryPlan[]::new))) return false;
            received += quantity;
            // The record keeps the trade's total amount and the currency name at the time of the
            // trade, so later price changes do not alter history.
            records.addFirst(new TradeRecord(System.currentTimeMillis(), boundedText(traderName),
                    goods.copy(), quantity,
                    unitPrice.multiply(BigDecimal.valueOf(quantity)), currencyName()));
            while (records.size() > HISTORY_LIMIT) records.removeLast();
            changedPublic();
            AllSoundEvents.CONFIRM.playOnServer(level, worldPosition);
            return true;
        } finally {
            // Cleared even if the commit throws, so the counter is not stuck refusing trades.
            transaction = false;
        }
    }

    /**
     * Returns the new cash-slot contents and the notes to pay out, or null. Free orders pay
     * nothing and leave the tender as it is. Loose notes must divide the total exactly and be
     * present in enough number: price 2.5 for 4 items is 10, which is 2 notes of 5, while 3 items
     * give 7.5 and fail.
     */
    @Nullable
    private TicketCarrierPayment.Payment payout(int quantity) {
        if (quantity <= 0 || quantity > remaining()) return null;
        ItemStack tender = cash.getStackInSlot(0);
        if (unitPrice.signum() == 0) return new TicketCarrierPayment.Payment(List.of(tender), List.of());
        if (currency == null) return null;
        TicketCurrency.Key denomination = TicketCurrency.Key.of(currency);
        BigDecimal amount = unitPrice.multiply(BigDecimal.valueOf(quantity));
        if (isCarrier(tender)) return TicketCarrierPayment.plan(List.of(tender), denomination, amount);
        TicketData note = currencyOf(tender);
        if (note == null || !TicketCurrency.Key.of(note).equals(denomination)) return null;
        BigDecimal[] division = amount.divideAndRemainder(TicketType.amount(note.value()));
        if (division[1].signum() != 0
                || division[0].compareTo(BigDecimal.valueOf(tender.getCount())) > 0) return null;
        int notes = division[0].intValueExact();
        return new TicketCarrierPayment.Payment(
                List.of(tender.copyWithCount(tender.getCount() - notes)),
                List.of(tender.copyWithCount(notes)));
    }

    private int cashCapacity() {
        if (!wantsTrade()) return 0;
        if (unitPrice.signum() == 0) return remaining();
        // Example: balance 20 at price 3 gives 6, capped by the remaining goal. Free orders are
        // limited only by the remaining goal.
        return balance().divide(unitPrice, 0, RoundingMode.DOWN)
                .min(BigDecimal.valueOf(remaining())).intValueExact();
    }

    private int paymentStep() {
        // Smallest tradable lot. Free orders, or orders with no currency, trade in single items.
        if (unitPrice.signum() == 0 || currency == null) return 1;
        return TicketCarrierPayment.lotStep(List.of(cash.getStackInSlot(0)),
                TicketCurrency.Key.of(currency), unitPrice);
    }

    private int inventoryCapacity(int maximumQuantity) {
        if (maximumQuantity <= 0) return 0;
        // Stages into a throwaway list only to measure how many items would fit.
        return stageGoods(maximumQuantity, new ArrayList<>(3));
    }

    /**
     * Futures fill the futures inventory first. Then the rear inventory takes goods if it is
     * modifiable, or cargo when there is no usable rear. Futures may also overflow into cargo when
     * the rear was a separate inventory. Each plan that received items is added to stock, and the
     * staged count is returned.
     */
    private int stageGoods(int requested, List<InventoryPlan> stock) {
        int remaining = requested;
        boolean future = TrainFuturesExchange.isFuture(goods);
        if (future) {
            InventoryPlan staged = new InventoryPlan(futures);
            remaining -= staged.appendBulk(goods, remaining);
            if (!staged.isEmpty()) stock.add(staged);
        }
        // A rear handler that is not modifiable takes nothing here.
        IItemHandler rear = remaining > 0 ? destinationInventory() : null;
        if (rear instanceof IItemHandlerModifiable inventory) {
            InventoryPlan staged = new InventoryPlan(inventory);
            remaining -= staged.append(goods, remaining);
            if (!staged.isEmpty()) stock.add(staged);
        }
        if (remaining > 0 && future && rear != cargo) {
            InventoryPlan staged = new InventoryPlan(cargo);
            remaining -= staged.append(goods, remaining);
            if (!staged.isEmpty()) stock.add(staged);
        }
        return requested - remaining;
    }

    @Nullable
    public IItemHandler rearInventory() {
        // Returns null on the client, in unloaded chunks, and when TradeInventoryProtection
        // forbids using the rear.
        if (!(level instanceof ServerLevel server)) return null;
        BlockPos rear = rearPosition();
        if (!server.hasChunkAt(rear) || !TradeInventoryProtection.canUseRear(server, rear, owner))
            return null;
        // The side queried is facing(), which is the rear block's face toward the counter. The
        // unsided capability is the fallback.
        IItemHandler sided = server.getCapability(Capabilities.ItemHandler.BLOCK, rear, facing());
        return sided != null
                ? sided
                : server.getCapability(Capabilities.ItemHandler.BLOCK, rear, null);
    }

    private IItemHandler destinationInventory() {
        IItemHandler rear = rearInventory();
        // With no usable rear inventory, goods go to the internal cargo.
        return rear == null ? cargo : rear;
    }

    private static CombinedInvWrapper playerItems(Inventory inventory) {
        // Main slots come first, so the offhand lands at index 36.
        return new CombinedInvWrapper(new PlayerMainInvWrapper(inventory), new PlayerOffhandInvWrapper(inventory));
    }

    private static int playerHandSlot(Inventory inventory, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.selected : PLAYER_MAIN_SLOTS;
    }

    private void inventoryChanged() {
        // Clients never mark state. Server changes are picked up by the next tick's flush.
        if (!(level instanceof ServerLevel)) return;
        setChanged();
        publicDirty = true;
    }

    public void menuInventoryChanged() {
        inventoryChanged();
    }

    /**
     * Re-indexes the counter with TradingStations, reconciles protection, and marks capacity for
     * recomputation, since the rear inventory may have changed.
     */
    void rearChanged() {
        TradingStations.changed(this);
        reconcileRearLock();
        publicDirty = true;
    }

    private void reconcileRearLock() {
        TradeInventoryProtection.reconcile(this, legacyRearLock);
        // The legacy lock is applied only once. Clearing it is saved.
        if (legacyRearLock) {
            legacyRearLock = false;
            setChanged();
        }
    }

    private void changedPublic() {
        inventoryChanged();
        // Flushes immediately instead of waiting for the next tick, so config changes reach
        // clients at once.
        if (level instanceof ServerLevel) flushPublic();
    }

    private void flushPublic() {
        publicDirty = false;
        // The step is computed before the capacity, because tradeReady compares the two.
        publicPaymentStep = paymentStep();
        publicCapacity = visibleCapacity();
        // At least one lot must fit. Priced carrier tender also needs a real quote, because a
        // carrier may be unable to make the exact amount. Loose notes skip that check.
        tradeReady = publicCapacity >= publicPaymentStep
                && (unitPrice.signum() == 0 || !isCarrier(cash.getStackInSlot(0))
                || quoteSale(publicCapacity, publicPaymentStep) != null);
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    private int visibleCapacity() {
        // Example: goods stacking to 64 advertise up to 99. A stack size above 99 advertises that
        // size instead.
        int count = Math.max(MAX_VISIBLE_STACK, goods.getMaxStackSize());
        return TradeInventoryProtection.authorized(() -> inventoryCapacity(Math.min(count, cashCapacity())));
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level instanceof ServerLevel server)) return;
        // Queued signals are applied in order. Clearing pendingRise first means a payload arriving
        // after this tick is appended rather than replacing an edge already applied.
        pendingRise = false;
        while (!signals.isEmpty()) applySignal(server, signals.removeFirst());
        if (indexedFacing != facing()) {
            indexedFacing = facing();
            // A rotation changes which block is the rear, so the join state and the rear index are
            // refreshed.
            repairJoin();
            rearChanged();
        }
        if (publicDirty) flushPublic();
        // Recheck the advertised capacity every 20 ticks, staggered by position.
        else if (wantsTrade() && Math.floorMod(level.getGameTime() + worldPosition.asLong(), 20) == 0
                && visibleCapacity() != publicCapacity)
            flushPublic();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Server-only setup: index the station, apply any legacy lock, register the link and fix
        // the join state.
        if (level instanceof ServerLevel) {
            indexedFacing = facing();
            TradingStations.changed(this);
            reconcileRearLock();
            rebuildLink();
            repairJoin();
        }
    }

    private void repairJoin() {
        BlockState current = getBlockState();
        BlockState target = TradeCounterBlock.connected(current, level, worldPosition);
        // The block state is rewritten only when the joined state differs.
        if (target != current) level.setBlock(worldPosition, target, Block.UPDATE_CLIENTS);
    }

    @Override
    public void invalidate() {
        if (level instanceof ServerLevel) {
            // The receiver is removed from the link network and the counter from the station
            // index, so neither keeps a removed block entity.
            dropLink();
            TradingStations.remove(this);
        }
        super.invalidate();
    }

    @Override
    public void onChunkUnloaded() {
        if (level instanceof ServerLevel) {
            dropLink();
            TradingStations.remove(this);
        }
        super.onChunkUnloaded();
    }

    /**
     * The link is registered only with an owner, at least one frequency item, and, when a board is
     * involved, a channel that AFNChannelApi accepts. Otherwise the signal state is reset.
     */
    private void rebuildLink() {
        dropLink();
        wirelessKey = frequencySlots.getNetworkKey();
        ItemStack first = wirelessKey.getFirst().getStack();
        ItemStack second = wirelessKey.getSecond().getStack();
        ChannelFrequencyPair channel = ChannelFrequencyPair.of(first, second);
        if (owner == null || first.isEmpty() && second.isEmpty()
                || (AFNItems.isBoard(first) || AFNItems.isBoard(second))
                && !AFNChannelApi.isUsable(channel)) {
            resetSignal();
            return;
        }
        linkRegistered = true;
        Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, receiver);
        // dropLink has just cleared receivingPower, so unless the receiver was powered while being
        // added, an unpowered signal is queued. That lets tick clear a powered flag loaded from
        // disk.
        if (!receivingPower)
            signals.addLast(new CounterSignal(false, null));
    }

    private void dropLink() {
        if (linkRegistered) {
            linkRegistered = false;
            Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, receiver);
        }
        // Pending signals belong to the old link and are discarded.
        signals.clear();
        receivingPower = false;
        pendingRise = false;
    }

    private void resetSignal() {
        // Saving is requested only when the signal state actually changes.
        if (powered || lastCommand != null) setChanged();
        powered = false;
        lastCommand = null;
    }

    /**
     * Maps a payload to a command: Bool to "true" or "false", Text up to 1024 chars, and anything
     * else to "". Blank commands are recorded but not run. A repeated power state with the same
     * command is ignored, while a new command at held power runs it. A bare rising edge toggles
     * open. Signals without power and counters without an owner only update the state.
     */
    private void applySignal(ServerLevel level, CounterSignal signal) {
        String command = switch (signal.value()) {
            case null -> null;
            case AFNWirelessValue.Bool value -> Boolean.toString(value.value());
            case AFNWirelessValue.Text value -> value.value().length() <= 1024 ? value.value() : "";
            default -> "";
        };

        if (powered == signal.powered() && Objects.equals(lastCommand, command)) return;
        boolean rising = !powered && signal.powered();
        powered = signal.powered();
        lastCommand = command;
        setChanged();
        if (!powered || owner == null) return;
        if (command != null) {
            if (!command.isBlank())
                TradeCounterCommand.apply(level, this, command);
        } else if (rising) {
            open = !open;
            changedPublic();
        }
    }

    /** Empties all stored goods, futures and cash once; later calls return false. */
    public boolean destroyStorage() {
        if (storageDestroyed) return false;
        storageDestroyed = true;
        for (int slot = 0; slot < cargo.getSlots(); slot++) cargo.setStackInSlot(slot, ItemStack.EMPTY);
        for (int slot = 0; slot < futures.getSlots(); slot++) futures.setStackInSlot(slot, ItemStack.EMPTY);
        cash.setStackInSlot(0, ItemStack.EMPTY);
        dropLink();
        open = false;
        setChanged();
        return true;
    }

    public CompoundTag menuSnapshot() {
        // Uses the live protection state. write passes the legacy flag instead.
        return configurationSnapshot(level.registryAccess(), rearLocked());
    }

    private CompoundTag configurationSnapshot(HolderLookup.Provider provider, boolean rearLocked) {
        CompoundTag tag = publicSnapshot(provider);
        tag.putBoolean("Automatic", automatic);
        tag.putBoolean("ExcludeOwnTrains", excludeOwnTrains);
        tag.putBoolean("RearLocked", rearLocked);
        tag.putString("Balance", TicketCurrency.format(balance()));
        tag.putInt("CashCount", cash.getStackInSlot(0).getCount());
        if (station != null) {
            tag.putLong("Station", station.asLong());
            // stationName is refreshed from TradingStations while building the tag, so a renamed
            // station shows up.
            if (level != null) stationName = stationName(stationName);
            tag.putString("StationName", stationName);
        }
        ListTag history = new ListTag();
        for (TradeRecord record : records) history.add(record.save(provider));
        tag.put("Records", history);
        return tag;
    }

    /**
     * The tag carries the order, display and cached trading values. "Enabled" stores open, not
     * enabled(). Ink is written only when it is not the default.
     */
    private CompoundTag publicSnapshot(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        if (!goods.isEmpty()) tag.put("Goods", goods.save(provider));
        tag.putInt("Goal", goal);
        tag.putInt("Received", received);
        tag.putString("Price", TicketCurrency.format(unitPrice));
        tag.putString("CurrencyName", currencyName());
        tag.putBoolean("Enabled", open);
        tag.putBoolean("TradeReady", tradeReady);
        tag.putString("Inscription", inscription);
        if (!inscriptionInk.equals(Ink.DEFAULT)) {
            tag.putString("InscriptionColor", inscriptionInk.color().getName());
            tag.putBoolean("InscriptionGlowing", inscriptionInk.glowing());
        }
        tag.putInt("Capacity", publicCapacity);
        tag.putInt("PaymentStep", publicPaymentStep);
        return tag;
    }

    private void readPublic(CompoundTag tag, HolderLookup.Provider provider) {
        // Every value is clamped as it is read: goal at least 0, received within 0..goal, payment
        // step at least 1. A missing "Enabled" means open, an unknown ink colour becomes black,
        // and an unreadable price becomes zero.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = boundedText(tag.getString("OwnerName"));
        // Goods are always stored as a one-item sample.
        goods = readStack(tag, "Goods", provider).copyWithCount(1);
        goal = Math.max(0, tag.getInt("Goal"));
        received = Math.clamp(tag.getInt("Received"), 0, goal);
        unitPrice = readAmount(tag, "Price");
        publicCurrencyName = boundedText(tag.getString("CurrencyName"));
        open = !tag.contains("Enabled", Tag.TAG_BYTE) || tag.getBoolean("Enabled");
        tradeReady = tag.getBoolean("TradeReady");
        inscription = boundedText(tag.getString("Inscription"));
        inscriptionInk = new Ink(DyeColor.byName(tag.getString("InscriptionColor"), DyeColor.BLACK),
                tag.getBoolean("InscriptionGlowing"));
        publicCapacity = Math.max(0, tag.getInt("Capacity"));
        publicPaymentStep = Math.max(1, tag.getInt("PaymentStep"));
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider provider, boolean clientPacket) {
        super.write(tag, provider, clientPacket);
        // Client packets carry only the public snapshot plus currency issuer and face.
        // Inventories, history and link state stay on the server.
        if (clientPacket) {
            tag.merge(publicSnapshot(provider));
            if (currency != null) {
                tag.putString("CurrencyIssuer", currency.ownerName());
                TicketFace front = currency.face().front();
                // The face is sent only when it has ink or a watermark. Otherwise the client keeps
                // BLANK.
                if (front.hasInk() || front.watermark()) tag.put("CurrencyFace", front.toTag());
            }
            return;
        }
        // Disk saves nest the configuration under AfnTradeCounter and keep inventories, currency
        // and signal state beside it.
        tag.put("AfnTradeCounter", configurationSnapshot(provider, legacyRearLock));
        tag.put("Cargo", cargo.serializeNBT(provider));
        tag.put("Cash", cash.serializeNBT(provider));
        tag.put("Futures", futures.serializeNBT(provider));
        if (currency != null) tag.put("CurrencySample", currency.toTag());
        tag.putBoolean("Powered", powered);
        if (lastCommand != null) tag.putString("ActiveOrderCommand", lastCommand);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider provider, boolean clientPacket) {
        super.read(tag, provider, clientPacket);
        if (clientPacket) {
            readPublic(tag, provider);
            currencyIssuer = boundedText(tag.getString("CurrencyIssuer"));
            currencyFace = tag.contains("CurrencyFace", Tag.TAG_COMPOUND)
                    ? TicketFace.fromTag(tag.getCompound("CurrencyFace"))
                    : TicketFace.BLANK;
            return;
        }
        CompoundTag configuration = tag.getCompound("AfnTradeCounter");
        readPublic(configuration, provider);
        station = configuration.contains("Station", Tag.TAG_LONG)
                ? BlockPos.of(configuration.getLong("Station")) : null;
        stationName = boundedText(configuration.getString("StationName"));
        // Automatic trading is restored only when a station is saved, and the command only while
        // powered.
        automatic = station != null && configuration.getBoolean("Automatic");
        excludeOwnTrains = configuration.getBoolean("ExcludeOwnTrains");
        legacyRearLock = configuration.getBoolean("RearLocked");
        powered = tag.getBoolean("Powered");
        lastCommand = powered && tag.contains("ActiveOrderCommand", Tag.TAG_STRING)
                ? tag.getString("ActiveOrderCommand") : null;
        restoreInventory(cargo, tag.getCompound("Cargo"), provider);
        restoreInventory(cash, tag.getCompound("Cash"), provider);
        futures.deserializeNBT(provider, tag.getCompound("Futures"));
        // The saved currency sample is used when it is a currency note. Otherwise the currency is
        // taken from the tender in the cash slot.
        currency = TicketData.parse(tag.getCompound("CurrencySample"))
                .filter(note -> note.type() == TicketType.CURRENCY)
                .orElseGet(() -> tenderSample(cash.getStackInSlot(0)));
        ListTag history = configuration.getList("Records", Tag.TAG_COMPOUND);
        records.clear();
        // At most HISTORY_LIMIT records are loaded, and entries without goods or count are
        // skipped.
        for (int slot = 0; slot < Math.min(HISTORY_LIMIT, history.size()); slot++) {
            TradeRecord record = TradeRecord.read(history.getCompound(slot), provider);
            if (!record.goods.isEmpty() && record.count > 0) records.addLast(record);
        }
        // Cached public values are recomputed on the next tick.
        publicDirty = true;
    }

    private static void restoreInventory(ItemStackHandler inventory, CompoundTag tag,
            HolderLookup.Provider provider) {
        int size = inventory.getSlots();
        // The saved Size is replaced with the handler's current slot count, so loading keeps its
        // slot layout.
        CompoundTag bounded = tag.copy();
        bounded.putInt("Size", size);
        inventory.deserializeNBT(provider, bounded);
    }

    private static ItemStack readStack(CompoundTag parent, String name, HolderLookup.Provider provider) {
        // A missing entry parses to an empty stack.
        return ItemStack.parseOptional(provider, parent.getCompound(name));
    }

    private static BigDecimal readAmount(CompoundTag tag, String name) {
        try {
            return TicketCurrency.parseAmount(tag.getString(name));
        } catch (IllegalArgumentException invalid) {
            return BigDecimal.ZERO;
        }
    }

    private static String boundedText(String value) {
        // Control and format characters become spaces, the result is stripped, and it is cut at
        // TEXT_LIMIT code points. For example, "a\tb" becomes "a b".
        String safe = value.replaceAll("[\\p{Cc}\\p{Cf}]", " ").strip();
        int length = Math.min(TEXT_LIMIT, safe.codePointCount(0, safe.length()));
        return safe.substring(0, safe.offsetByCodePoints(0, length));
    }

    /**
     * One history entry: time in epoch milliseconds, trader name, goods, count, total paid and
     * currency name.
     */
    private record TradeRecord(long at, String trader, ItemStack goods, int count,
            BigDecimal amount, String currencyName) {
        CompoundTag save(HolderLookup.Provider provider) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("At", at);
            tag.putString("Trader", trader);
            tag.put("Goods", goods.save(provider));
            tag.putInt("Count", count);
            tag.putString("Amount", TicketCurrency.format(amount));
            tag.putString("CurrencyName", currencyName);
            return tag;
        }

        static TradeRecord read(CompoundTag tag, HolderLookup.Provider provider) {
            return new TradeRecord(tag.getLong("At"), boundedText(tag.getString("Trader")),
                    readStack(tag, "Goods", provider), tag.getInt("Count"),
                    readAmount(tag, "Amount"), boundedText(tag.getString("CurrencyName")));
        }
    }

    /**
     * Owner actions dispatched by manage().
     */
    public enum Action {
        TOGGLE_OPEN,
        REFRESH,
        TOGGLE_AUTOMATIC,
        REFUND_EXCESS,
        TOP_UP,
        TOGGLE_EXCLUDE_OWN_TRAINS,
        TOGGLE_REAR_LOCK,
        CLEAR_HISTORY
    }

    /**
     * INEXACT means funds and space exist but the tender cannot form the exact payment.
     */
    public enum TradeResult {
        AVAILABLE,
        INEXACT,
        UNAVAILABLE,
        INSUFFICIENT_FUNDS
    }
}
