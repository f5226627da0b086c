/*
 * Server-side state and rules for a cash register block that charges a fixed whole-number ticket
 * price, keeps the paid notes in a till, and signals each sale with a timed status light and a
 * channel transmission. A payment from the player's hand is staged on an InventoryPlan and change
 * is fitted into the main inventory. The till accepts the money only after that plan commits, and
 * then the block turns GREEN for the configured seconds or queues a receipt if a pulse is already
 * running. Scheduled ticks drive advance, which walks GREEN or RED back to OFF and replays queued
 * receipts one pulse at a time, while setPhase and replaceBoard keep the send endpoint open only
 * while a GREEN pulse is live and the two boards give usable frequencies. Access checks combine
 * reach, build permission, read or write rights on owned authentication boards, and the register's
 * own owner; mutations go through changed, which refreshes the cached balance and pushes a client
 * update.
 */
package com.daltedex.trading.cashregister;

import com.daltedex.AFNBlockEntities;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.data.BoardData;
import com.daltedex.network.BoardTarget;
import com.daltedex.network.PropulsionBoardViewPayload;
import com.daltedex.security.TerminalClientSyncSecurity;
import com.daltedex.ticket.GroundTicketPiles;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.trading.InventoryPlan;
import com.daltedex.trading.cashregister.CashRegisterBlock.Status;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.simibubi.create.AllSoundEvents;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;
import net.neoforged.neoforge.items.wrapper.PlayerOffhandInvWrapper;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class CashRegisterBlockEntity extends BlockEntity {
    /**
     * Pulse length in seconds; every use multiplies it by 20 to get game ticks, so the default
     * pulse lasts 60 ticks.
     */
    public static final int DEFAULT_DURATION = 3;
    public static final int MIN_DURATION = 1;
    public static final int MAX_DURATION = 10;
    /**
     * Fixed identity used to build the board views sent to every client, and never accepted as a
     * loaded device id.
     */
    private static final UUID PUBLIC_VIEWER = new UUID(0, 0);

    private final CashRegisterFunds till = new CashRegisterFunds();
    /**
     * Two single-item board slots; together they give the channel frequencies, and the flag sent
     * in BoardTarget is true only for slot 0.
     */
    private final ItemStack[] boards = new ItemStack[] { ItemStack.EMPTY, ItemStack.EMPTY };
    private final String[] visibleBoardTitles = new String[] { "", "" };
    /**
     * Null until first claimed by setOwner, a successful board change, configure or deposit; each
     * of these keeps an existing owner.
     */
    @Nullable
    private UUID owner;
    /**
     * Random per new entity and replaced by the saved id on load, so the endpoint's sender
     * identity survives reloads.
     */
    private UUID deviceId = UUID.randomUUID();
    private String inscription = "";
    private BigDecimal price = BigDecimal.ONE;
    private int duration = DEFAULT_DURATION;
    /**
     * Game tick at which the current status phase ends; pay, isPulsing and advance compare it with
     * the level's game time.
     */
    private long phaseUntil;
    /**
     * Sales paid while a pulse was running, each replayed later by advance as its own GREEN pulse.
     */
    private int pendingReceipts;
    /**
     * Open only while a GREEN pulse is live and the boards give usable frequencies, null
     * otherwise.
     */
    @Nullable
    private ChannelEndpoint output;
    /**
     * On the server recomputed by changed and on load; on the client read from the update tag.
     */
    private String visibleBalance = "0";

    public CashRegisterBlockEntity(BlockPos position, BlockState state) {
        super(AFNBlockEntities.CASH_REGISTER.get(), position, state);
    }

    public void setOwner(UUID actor) {
        if (owner != null) return;
        owner = actor;
        changed();
    }

    /**
     * An unowned register returns false here because equals(null) is false.
     */
    public boolean isOwner(Player player) {
        return player.getUUID().equals(owner);
    }

    public boolean hasBoard(int slot) {
        return !boards[slot].isEmpty();
    }

    public boolean hasAuthenticationBoard() {
        return AFNItems.isAuthBoard(boards[0]) || AFNItems.isAuthBoard(boards[1]);
    }

    public ItemStack board(int slot) {
        return boards[slot].copy();
    }

    public String boardTitle(int slot) {
        return visibleBoardTitles[slot];
    }

    public String inscription() {
        return inscription;
    }

    public String priceText() {
        return TicketCurrency.format(price);
    }

    public String balanceText() {
        return visibleBalance;
    }

    public int duration() {
        return duration;
    }

    ItemStack sample() {
        return till.sample();
    }

    /**
     * Needs write rights on every owned authentication board, where mayReadBoard needs only read
     * rights.
     */
    public boolean mayConfigure(ServerPlayer player) {
        return inReach(player) && player.mayBuild() && boardAccess(player, true);
    }

    public boolean mayReadBoard(ServerPlayer player) {
        return inReach(player) && player.mayBuild() && boardAccess(player, false);
    }

    /**
     * Boards that are not authentication boards, or have no owner, impose nothing, so a register
     * without an owned authentication board passes; any owned board that denies the player fails
     * the whole check.
     */
    private boolean boardAccess(ServerPlayer player, boolean write) {
        for (ItemStack board : boards) {
            if (!AFNItems.isAuthBoard(board)) continue;
            BoardData data = BoardData.from(board);
            if (data.owner().isPresent()
                    && (write ? !data.canWrite(player.getUUID()) : !data.canRead(player.getUUID()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * When an owned authentication board is installed, its write rights, already checked by
     * mayConfigure, decide alone; otherwise only the register owner may edit, or anyone while the
     * register is unowned.
     */
    private boolean mayEditBoards(ServerPlayer player) {
        if (!mayConfigure(player)) return false;
        for (ItemStack board : boards) {
            if (AFNItems.isAuthBoard(board) && BoardData.from(board).owner().isPresent()) {
                return true;
            }
        }
        return owner == null || isOwner(player);
    }

    /**
     * The last test refuses a stale reference whose block was replaced or removed at this
     * position.
     */
    private boolean inReach(ServerPlayer player) {
        return level == player.level()
                && !player.isSpectator()
                && player.isAlive()
                && !isRemoved()
                && player.canInteractWithBlock(worldPosition, 0.0)
                && level.mayInteract(player, worldPosition)
                && level.getBlockEntity(worldPosition) == this;
    }

    /**
     * Holding a board or asking to remove counts as a swap and needs edit rights; anything else
     * only reads and opens the board view, telling the client whether editing is allowed. An empty
     * slot with a non-board in hand does nothing.
     */
    public void useBoard(ServerPlayer player, int slot, ItemStack held, boolean remove) {
        boolean replacing = remove || AFNItems.isBoard(held);
        if (replacing ? !mayEditBoards(player) : !mayReadBoard(player)) {
            tell(player, "locked");
            return;
        }
        if (replacing) {
            if (!replaceBoard(player, slot, remove ? ItemStack.EMPTY : held, false)) tell(player, "locked");
        } else if (!boards[slot].isEmpty()) {
            PacketDistributor.sendToPlayer(player, new PropulsionBoardViewPayload(
                    BoardTarget.block(worldPosition, slot == 0), boards[slot].copy(), mayEditBoards(player)));
        }
    }

    /**
     * Edits from the board view screen pass editing as true, which keeps the item type and the
     * board's owner fixed.
     */
    public boolean editBoard(ServerPlayer player, int slot, ItemStack updated) {
        return mayEditBoards(player) && replaceBoard(player, slot, updated, true);
    }

    private boolean replaceBoard(ServerPlayer player, int slot, ItemStack next, boolean editing) {
        ItemStack current = boards[slot];
        // An identical stack counts as success without touching state, so reinserting the same
        // board neither dirties nor resyncs anything.
        if (ItemStack.isSameItemSameComponents(current, next)) return true;
        BoardData before = BoardData.from(current);
        BoardData after = BoardData.from(next);
        // A locked board cannot be removed or swapped, and the only accepted edit is one whose
        // result equals the old data with the lock cleared, that is unlocking while changing
        // nothing else.
        if (before.installationLocked()
                && (!editing || next.isEmpty() || !before.withInstallationLocked(false).equals(after))) {
            return false;
        }
        // Only board items may be installed, and an edit must keep the same item.
        if (!next.isEmpty() && (!AFNItems.isBoard(next) || editing && !ItemStack.isSameItem(current, next))) return false;
        // An edit cannot change or clear the owner of an owned board.
        if (editing && !next.isEmpty() && before.owner().isPresent() && !before.owner().equals(after.owner())) return false;
        // Installing an owned authentication board needs write rights on it, so a player cannot
        // fit a board that would deny themselves.
        if (AFNItems.isAuthBoard(next) && after.owner().isPresent() && !after.canWrite(player.getUUID())) return false;

        boards[slot] = next.copyWithCount(1);
        if (owner == null) owner = player.getUUID();
        // The boards set the frequencies, so an open endpoint is retuned or closed right away.
        if (level instanceof ServerLevel server) syncOutput(server);
        changed();
        return true;
    }

    /**
     * Only the owner may edit, and the current text must equal original, so an edit based on stale
     * text fails rather than overwriting a newer one.
     */
    public boolean editInscription(ServerPlayer player, String original, String next) {
        if (!inReach(player) || !player.mayBuild() || !isOwner(player)
                || !inscription.equals(original)
                || !TradeCounterBlockEntity.validInscription(next)) {
            return false;
        }
        inscription = next.strip();
        changed();
        return true;
    }

    boolean configure(ServerPlayer player, String amount, int seconds) {
        if (!mayConfigure(player) || seconds < MIN_DURATION || seconds > MAX_DURATION) return false;
        try {
            BigDecimal next = TicketCurrency.parseAmount(amount);
            // The price must be a positive whole number, and any text containing a point is
            // refused even when it would parse to a whole value.
            if (next.signum() <= 0 || next.scale() > 0 || amount.indexOf('.') >= 0) return false;
            // Unchanged settings report success without marking the entity dirty or claiming
            // ownership.
            if (next.compareTo(price) == 0 && duration == seconds) return true;
            price = next;
            duration = seconds;
            if (owner == null) owner = player.getUUID();
            changed();
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    boolean accepts(ItemStack stack) {
        return till.accepts(stack);
    }

    boolean deposit(ServerPlayer player, ItemStack stack) {
        // The till decides which stacks it takes; a successful deposit on an unowned register
        // makes the depositor its owner.
        if (!mayConfigure(player) || !till.deposit(stack)) return false;
        if (owner == null) owner = player.getUUID();
        changed();
        return true;
    }

    /**
     * Only the owner with configure rights sees the first notes; everyone else gets an empty
     * stack.
     */
    ItemStack firstNotes(ServerPlayer player) {
        return mayWithdraw(player) ? till.first() : ItemStack.EMPTY;
    }

    void withdraw(ServerPlayer player, int count) {
        if (!mayWithdraw(player) || count <= 0) return;
        till.removeFirst(count);
        changed();
    }

    private boolean mayWithdraw(ServerPlayer player) {
        return isOwner(player) && mayConfigure(player);
    }

    public boolean pay(ServerPlayer player, InteractionHand hand) {
        if (!(level instanceof ServerLevel server) || !inReach(player)) return false;
        var inventory = player.getInventory();
        var main = new PlayerMainInvWrapper(inventory);
        // The combined wrapper lists main slots first and the offhand after them, so the offhand's
        // index equals the main slot count.
        int slot = hand == InteractionHand.MAIN_HAND ? inventory.selected : main.getSlots();
        InventoryPlan payer = new InventoryPlan(
                new CombinedInvWrapper(main, new PlayerOffhandInvWrapper(inventory)));
        // A null plan means the held stack cannot cover the price; a full receipt counter is also
        // refused, so the increment below cannot overflow.
        var payment = till.plan(payer.get(slot), price);
        if (payment == null || pendingReceipts == Integer.MAX_VALUE) {
            return failure(server, player, "payment_failed");
        }

        payer.set(slot, payment.rest());
        for (ItemStack change : payment.change()) {
            // Each change stack must fit in full, otherwise the attempt fails before commit and
            // the till has accepted nothing.
            if (payer.append(change, change.getCount(), main.getSlots()) != change.getCount()) {
                return failure(server, player, "change_space");
            }
        }
        if (!InventoryPlan.commit(payer)) return failure(server, player, "payment_failed");

        // Money enters the till only after the player's side has committed.
        till.accept(payment, price);
        inventory.setChanged();
        // A pulse starts at once if the light is RED or an OFF phase has ended. OFF with a future
        // end is the one-tick gap before a queued receipt, and GREEN is mid-pulse, so both queue:
        // with 3 seconds, two sales a second apart give GREEN for 60 ticks and one pending
        // receipt.
        if (status() == Status.RED || status() == Status.OFF && phaseUntil <= server.getGameTime()) {
            setPhase(server, Status.GREEN, duration * 20);
        } else {
            pendingReceipts++;
            changed();
        }
        AllSoundEvents.CONFIRM.playOnServer(server, worldPosition);
        player.displayClientMessage(Component.translatable("gui.create_afn.cash_register.paid",
                TicketCurrency.withSymbol(priceText())), true);
        return true;
    }

    private boolean failure(ServerLevel server, ServerPlayer player, String reason) {
        // RED is shown only when no sale is green or queued, so a failed attempt never cuts short
        // a sale's signal.
        if (status() != Status.GREEN && pendingReceipts == 0) setPhase(server, Status.RED, duration * 20);
        AllSoundEvents.DENY.playOnServer(server, worldPosition);
        tell(player, reason);
        return false;
    }

    static void tell(ServerPlayer player, String reason) {
        player.displayClientMessage(Component.translatable("gui.create_afn.cash_register." + reason), true);
    }

    Status status() {
        return getBlockState().getValue(CashRegisterBlock.STATUS);
    }

    /**
     * Being GREEN is not enough; the phase must still be running, and this is false on the client.
     */
    public boolean isPulsing() {
        return level instanceof ServerLevel server
                && (status() == Status.GREEN && phaseUntil > server.getGameTime());
    }

    /**
     * Runs on each scheduled tick and reschedules one tick at a time until the phase ends. For the
     * two-sale example: at the end of GREEN the light goes OFF for one tick, then the receipt
     * count drops to zero and a new 60-tick GREEN pulse starts.
     */
    void advance(ServerLevel server) {
        long remaining = phaseUntil - server.getGameTime();
        if (remaining > 0) {
            server.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
            return;
        }
        if (status() != Status.OFF) {
            // With receipts queued, OFF lasts one tick so the next pulse is separate; with none,
            // OFF has zero length, no tick is scheduled and the loop stops.
            setPhase(server, Status.OFF, pendingReceipts > 0 ? 1 : 0);
        } else if (pendingReceipts > 0) {
            pendingReceipts--;
            setPhase(server, Status.GREEN, duration * 20);
        }
    }

    private void setPhase(ServerLevel server, Status next, int ticks) {
        // The end tick is set first so that syncOutput sees the new phase.
        phaseUntil = server.getGameTime() + ticks;
        BlockState state = getBlockState();
        if (state.getValue(CashRegisterBlock.STATUS) != next) {
            server.setBlock(worldPosition, state.setValue(CashRegisterBlock.STATUS, next), Block.UPDATE_ALL);
            // Besides the neighbours told by setBlock, the blocks around the position below are
            // notified too.
            server.updateNeighborsAt(worldPosition.below(), state.getBlock());
        }
        // Zero-length phases schedule nothing, ending the tick loop.
        if (ticks > 0) server.scheduleTick(worldPosition, state.getBlock(), 1);
        syncOutput(server);
        changed();
    }

    private void syncOutput(ServerLevel server) {
        ChannelFrequencyPair frequencies = ChannelFrequencyPair.of(boards[0], boards[1]);
        if (!isPulsing() || !AFNChannelApi.isUsable(frequencies)) {
            closeOutput();
            return;
        }
        // An open endpoint is only retuned; a missing or closed one is replaced by a new sender at
        // strength 15, named with deviceId.
        if (output == null || output.closed()) {
            output = AFNChannelApi.createEndpoint(server, worldPosition, frequencies, ChannelMode.SEND,
                    ChannelIdentity.named(deviceId, "checkout"));
            output.setTransmittedStrength(15);
            output.attach();
        } else {
            output.setFrequencies(frequencies);
        }
    }

    /**
     * A register loaded mid-phase or with queued receipts reopens its endpoint and restarts the
     * tick loop that advance relies on.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server
                && (status() != Status.OFF || pendingReceipts > 0)) {
            syncOutput(server);
            server.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
        }
    }

    /**
     * Unloading or removal closes the endpoint; onLoad reopens it when a phase is still active.
     */
    @Override
    public void onChunkUnloaded() {
        closeOutput();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        closeOutput();
        super.setRemoved();
    }

    private void closeOutput() {
        if (output != null) {
            output.close();
            output = null;
        }
    }

    void dropFunds(ServerLevel server) {
        for (ItemStack notes : till.notes()) GroundTicketPiles.dropBundle(server, worldPosition, notes);
    }

    /**
     * Every mutation passes here; blockChanged queues an update to clients tracking the chunk,
     * built by getUpdateTag.
     */
    private void changed() {
        setChanged();
        visibleBalance = TicketCurrency.format(till.balance());
        if (level instanceof ServerLevel server) server.getChunkSource().blockChanged(worldPosition);
    }

    /**
     * Shared by saving and client sync: a public view replaces each board with its configuration
     * view for PUBLIC_VIEWER, while saving writes boards as stored.
     */
    private CompoundTag view(HolderLookup.Provider registries, boolean publicView) {
        CompoundTag tag = new CompoundTag();
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("Price", priceText());
        tag.putInt("Duration", duration);
        tag.putString("Inscription", inscription);
        for (int i = 0; i < boards.length; i++) {
            if (!boards[i].isEmpty()) {
                ItemStack board = publicView ? BoardData.configurationView(boards[i], PUBLIC_VIEWER) : boards[i];
                tag.put("Board" + i, board.save(registries));
            }
        }
        return tag;
    }

    /**
     * Only a recipient who may read every owned authentication board also gets the derived titles
     * of authentication boards lacking a custom title.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = view(registries, true);
        tag.putString("Balance", visibleBalance);
        ServerPlayer viewer = TerminalClientSyncSecurity.currentRecipient();
        if (viewer != null && hasAuthenticationBoard() && boardAccess(viewer, false)) {
            for (int slot = 0; slot < boards.length; slot++) {
                if (AFNItems.isAuthBoard(boards[slot])) {
                    BoardData data = BoardData.from(boards[slot]);
                    if (!data.hasCustomTitle()) tag.putString("BoardTitle" + slot, data.effectiveTitle());
                }
            }
        }
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Block entity packets go through the same path as the initial update tag.
     */
    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    /**
     * An empty title entry falls back to the custom title for authentication boards and the
     * derived title for others, so players without read rights see no derived title for
     * authentication boards.
     */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readView(tag, registries);
        visibleBalance = tag.getString("Balance");
        for (int slot = 0; slot < boards.length; slot++) {
            String title = tag.getString("BoardTitle" + slot);
            BoardData data = BoardData.from(boards[slot]);
            if (title.isEmpty()) {
                title = AFNItems.isAuthBoard(boards[slot]) ? data.customTitle() : data.effectiveTitle();
            }
            visibleBoardTitles[slot] = title;
        }
    }

    /**
     * The balance is not stored because loading rebuilds it from the till.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.merge(view(registries, false));
        tag.putUUID("DeviceId", deviceId);
        tag.putLong("PhaseUntil", phaseUntil);
        tag.putInt("PendingReceipts", pendingReceipts);
        till.write(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readView(tag, registries);
        // A missing id, or one equal to PUBLIC_VIEWER, keeps the random id made at construction.
        if (tag.hasUUID("DeviceId") && !PUBLIC_VIEWER.equals(tag.getUUID("DeviceId"))) deviceId = tag.getUUID("DeviceId");
        phaseUntil = tag.getLong("PhaseUntil");
        // A negative stored count is raised to zero, so advance never replays a negative queue.
        pendingReceipts = Math.max(0, tag.getInt("PendingReceipts"));
        till.read(tag, registries);
        visibleBalance = TicketCurrency.format(till.balance());
    }

    /**
     * Sanitises both saved data and client tags: a duration of 25 becomes 10, a missing one
     * becomes 3, a zero or fractional price becomes 1, an invalid inscription becomes empty, and
     * any stack that is not a board leaves its slot empty.
     */
    private void readView(CompoundTag tag, HolderLookup.Provider registries) {
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        duration = tag.contains("Duration", Tag.TAG_INT)
                ? Mth.clamp(tag.getInt("Duration"), MIN_DURATION, MAX_DURATION)
                : DEFAULT_DURATION;
        String amount = tag.getString("Price");
        try {
            BigDecimal parsed = TicketCurrency.parseAmount(amount);
            price = parsed.signum() > 0 && parsed.scale() <= 0
                    ? parsed : BigDecimal.ONE;
        } catch (IllegalArgumentException invalid) {
            price = BigDecimal.ONE;
        }
        String title = tag.getString("Inscription");
        inscription = TradeCounterBlockEntity.validInscription(title) ? title : "";
        for (int i = 0; i < boards.length; i++) {
            ItemStack stack = ItemStack.parseOptional(registries, tag.getCompound("Board" + i));
            boards[i] = AFNItems.isBoard(stack) ? stack.copyWithCount(1) : ItemStack.EMPTY;
        }
    }
}
