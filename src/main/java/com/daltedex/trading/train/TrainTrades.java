/*
 * Runs an automated trading service on a Create train whose owner installs a train trade schedule
 * on a seated non-player passenger (the conductor) or on a lit Blaze Burner of a carriage. Each
 * train's State is reached by casting the train to TrainTradeStateAccess, and it holds the
 * installed schedule item, its cached decoded data, the settlement in progress and a frequency
 * receiver that can unlock the timetable. Player clicks go through interact or interactWithBurner
 * to useTradeSchedule, which redeems held futures, opens the customer or schedule menu, or
 * installs and removes the schedule. On the server, tick first settles queued passed stations and
 * then runs one Settlement per stopped station: futures at cloths, futures at counters, sell rules
 * against counters, then buy rules against cloths. Work is spread over ticks, and each successful
 * trade replaces the schedule with a copy holding the updated funds. write and read persist this
 * state under one compound tag of the train.
 */
package com.daltedex.trading.train;

import com.daltedex.AFNDataComponents;
import com.daltedex.AFNItems;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.item.TicketCardHolderItem;
import com.daltedex.ticket.TicketCurrency;
import com.daltedex.ticket.TicketData;
import com.daltedex.ticket.TicketStorageTransfer;
import com.daltedex.trading.TableClothStationAccess;
import com.daltedex.trading.TableClothTrainTrades;
import com.daltedex.trading.TradeInventoryProtection;
import com.daltedex.trading.TradingStations;
import com.daltedex.trading.counter.TradeCounterBlockEntity;
import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.logistics.tableCloth.TableClothBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.schedule.ScheduleItem;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.createmod.catnip.data.Couple;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;

import org.jetbrains.annotations.Nullable;

public final class TrainTrades {
    /**
     * Key of the compound that write stores the trade state under and read loads it from.
     */
    private static final String TRADE_TAG = "AfnCommercialTrade";
    /**
     * How many descending lot quantities findPayment tries before its single-step fallback.
     */
    private static final int PAYOUT_TRIALS = 16;
    /**
     * Merchant budget for one Settlement.tick; advanceFutures scans up to sixteen times this, so
     * 64 positions per tick.
     */
    private static final int MERCHANTS_PER_TICK = 4;
    /**
     * Speeds whose magnitude exceeds this count as moving; tick and tradeComplete only act at or
     * below it.
     */
    private static final double STOPPED_SPEED = 1.0E-4D;

    private TrainTrades() {}

    /**
     * Every Train is cast to TrainTradeStateAccess, so a train object that does not implement it
     * makes this throw ClassCastException.
     */
    public static State state(Train train) {
        return ((TrainTradeStateAccess) train).afnTradeState();
    }

    /**
     * Only the recorded owner manages the trader; a train with no owner yields false for every
     * player, since equals(null) is false.
     */
    public static boolean canManage(Train train, Player player) {
        return player.getUUID().equals(train.owner);
    }

    @Nullable
    public static Train trainOf(LivingEntity passenger) {
        return passenger instanceof Player || !(passenger.getVehicle() instanceof CarriageContraptionEntity carriage)
                || !(carriage.getContraption() instanceof CarriageContraption trainContraption)
                || carriage.getCarriage() == null
                || trainContraption.getSeatOf(passenger.getUUID()) == null
                ? null : carriage.getCarriage().train;
    }

    @Nullable
    public static UUID conductorFor(CarriageContraptionEntity carriage) {
        // The conductor UUID is read from the train's State, so every carriage of one train
        // reports the same conductor.
        return carriage.getCarriage() == null ? null : state(carriage.getCarriage().train).conductor;
    }

    @Nullable
    public static BlockPos traderBurnerFor(CarriageContraptionEntity carriage) {
        if (carriage.getCarriage() == null) return null;
        Burner burner = state(carriage.getCarriage().train).burner;
        return burner != null && burner.carriageIndex() == carriage.carriageIndex ? burner.pos() : null;
    }

    public static boolean locked(Train train) {
        // A train with no schedule is never locked; with one, either the stored timetable flag or
        // a live receiver signal (see unlocked) lifts the lock.
        State state = state(train);
        return !state.schedule.isEmpty() && !state.timetableUnlocked && !state.unlocked();
    }

    public static boolean hasTrader(Train train) {
        return !state(train).schedule.isEmpty();
    }

    /**
     * Mirrors the early return in tick: true once the train stands still at the station recorded
     * as lastStop and its round there has finished, leaving round null.
     */
    static boolean tradeComplete(Train train, HolderLookup.Provider registries) {
        State state = state(train);
        GlobalStation station = train.getCurrentStation();
        return !state.schedule.isEmpty() && station != null && !state.editing() && !train.invalid
                && !(Math.abs(train.speed) > STOPPED_SPEED)
                && station.id.equals(state.lastStop) && state.round == null;
    }

    /// The train's fund balance in the given currency, or zero when it holds none.
    static BigDecimal balance(
            Train train,
            HolderLookup.Provider registries,
            TicketCurrency.Key currency
    ) {
        // Funds are looked up through a TrainFundsPlan built over the current cargo and the
        // schedule's carrier stacks, keyed by currency.
        TrainTradeScheduleData data = state(train).data(registries);
        TrainTradeScheduleData.Fund fund = new TrainFundsPlan(new TrainCargoPlan(train), data.carriers()).catalog()
                .get(currency);
        return fund == null ? BigDecimal.ZERO : fund.balance();
    }

    static void setTimetableUnlocked(Train train, boolean unlocked) {
        State state = state(train);
        // Only an installed schedule stores the flag, and tracks are marked dirty only on a real
        // change so the new value gets saved.
        if (!state.schedule.isEmpty() && state.timetableUnlocked != unlocked) {
            state.timetableUnlocked = unlocked;
            Create.RAILWAYS.markTracksDirty();
        }
    }

    /**
     * An unlocked train lets anyone, even a null player, change the timetable; a locked one admits
     * the owner, then any player with access to the schedule's frequency when the schedule has
     * one.
     */
    public static boolean canChangeTimetable(Train train, @Nullable Player player) {
        if (!locked(train)) return true;
        if (player == null) return false;
        if (canManage(train, player)) return true;
        TrainTradeScheduleData data = state(train).data(player.registryAccess());
        return data.hasFrequency() && data.canAccess(player.getUUID());
    }

    /**
     * Always false on the client; on the server cargo is locked for a non-owner only while the
     * carriage's train is locked.
     */
    public static boolean isCargoLockedFor(Player player, Contraption contraption) {
        return !player.level().isClientSide() && contraption.entity instanceof CarriageContraptionEntity carriage
                && carriage.getCarriage() != null
                && !canManage(carriage.getCarriage().train, player) && locked(carriage.getCarriage().train);
    }

    /**
     * Handles clicks on a seated living entity; the client predicts whether the click will be
     * handled so both sides cancel the same events, and the server makes the real decision.
     */
    public static void interact(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getTarget() instanceof LivingEntity passenger)
                || !(passenger.getVehicle() instanceof CarriageContraptionEntity carriage)
                || !(carriage.getContraption() instanceof CarriageContraption trainContraption)) return;

        BlockPos seat = trainContraption.getSeatOf(passenger.getUUID());
        if (seat == null) return;
        Player player = event.getEntity();
        InteractionHand hand = event.getHand();
        ItemStack stack = event.getItemStack();
        // Only a non-player passenger can receive a schedule or act as a conductor.
        boolean stationedPassenger = !(passenger instanceof Player);
        boolean applyingSchedule = stationedPassenger && stack.is(AFNItems.TRAIN_TRADE_SCHEDULE.get());
        boolean nativeSchedule = stack.getItem() instanceof ScheduleItem;
        // Main-hand clicks without a Create schedule may open the assigned trader.
        boolean bareAccess = hand == InteractionHand.MAIN_HAND && !nativeSchedule;
        boolean handled;
        // The client can only predict from the conductor UUID synced to the carriage through
        // TradeConductorCarrier, because it has no trade State.
        if (player.level().isClientSide()) {
            handled = applyingSchedule
                    || (bareAccess && passenger.getUUID().equals(
                            ((TradeConductorCarrier) carriage).afnTradeConductor()));
        } else if (!(player instanceof ServerPlayer serverPlayer) || carriage.getCarriage() == null) {
            handled = false;
        } else {
            Train train = carriage.getCarriage().train;
            // Clicking the assigned conductor with a bare hand always reaches the trader menu,
            // even on a locked timetable.
            boolean conductorAccess = bareAccess && passenger.getUUID().equals(state(train).conductor);
            // Conductor seats are guarded while the timetable is locked for this player.
            boolean timetableLocked = trainContraption.conductorSeats.containsKey(seat)
                    && (hand == InteractionHand.MAIN_HAND || nativeSchedule) && !canChangeTimetable(train, player);
            if (timetableLocked && !conductorAccess) {
                deny(serverPlayer);
                handled = true;
            } else if (applyingSchedule || (bareAccess && passenger.getUUID().equals(state(train).conductor))) {
                useTradeSchedule(serverPlayer, hand, train, passenger.getUUID(), null, passenger.blockPosition(),
                        actor -> passenger.isAlive() && passenger.level() == actor.level()
                                && actor.distanceToSqr(passenger) <= 8.0D * 8.0D && trainOf(passenger) == train);
                handled = true;
            } else {
                handled = false;
            }
        }
        // Unhandled clicks leave the event untouched for other handlers and the vanilla
        // interaction.
        if (!handled) return;
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /// Returns whether a click on a lit Blaze Burner of the carriage was handled as a trader interaction.
    public static boolean interactWithBurner(
            CarriageContraptionEntity carriage,
            Player player,
            InteractionHand hand,
            BlockPos localPos
    ) {
        // Only main-hand clicks on a lit burner are considered; unlit or missing blocks return
        // false so normal burner handling runs.
        if (hand != InteractionHand.MAIN_HAND
                || !(carriage.getContraption() instanceof CarriageContraption trainContraption)) return false;
        if (!occupiedBurner(trainContraption.getBlocks().get(localPos))) return false;

        ItemStack stack = player.getItemInHand(hand);
        boolean applyingSchedule = stack.is(AFNItems.TRAIN_TRADE_SCHEDULE.get());
        // Create schedules keep their own behaviour; any other held item may open the trader.
        boolean openingDesk = !(stack.getItem() instanceof ScheduleItem);
        // The client predicts from the burner position synced through TradeConductorCarrier,
        // matching the server's later decision.
        if (player.level().isClientSide()) {
            return applyingSchedule || (openingDesk && localPos.equals(
                    ((TradeConductorCarrier) carriage).afnTradeBurner()));
        }
        if (!(player instanceof ServerPlayer serverPlayer) || carriage.getCarriage() == null) return false;
        Train train = carriage.getCarriage().train;
        // The burner is identified by carriage index plus local position; immutable() keeps the
        // stored record from following a mutable position passed in.
        Burner burner = new Burner(carriage.carriageIndex, localPos.immutable());
        // A burner counts as driving when inControl holds for either assembly direction, and such
        // burners are guarded like conductor seats.
        boolean drivingAccess = trainContraption.inControl(localPos, trainContraption.getAssemblyDirection())
                || trainContraption.inControl(localPos, trainContraption.getAssemblyDirection().getOpposite());
        // Only a click on the exact burner already assigned to this train opens its trader.
        boolean hasBurnerAccess = openingDesk && burner.equals(state(train).burner);
        if (drivingAccess && !hasBurnerAccess && !canChangeTimetable(train, player)) {
            deny(serverPlayer);
            return true;
        }
        // Returning false lets other items on unassigned burners keep their usual behaviour.
        if (!applyingSchedule && !hasBurnerAccess) return false;

        // Reach check that also requires the same carriage to still carry the lit burner.
        Predicate<Player> inReach = actor -> carriage.isAlive() && carriage.level() == actor.level()
                && carriage.getCarriage() != null && carriage.getCarriage().train == train
                && carriage.getContraption() == trainContraption
                && occupiedBurner(trainContraption.getBlocks().get(localPos))
                && actor.canInteractWithBlock(
                BlockPos.containing(carriage.toGlobalVector(Vec3.atCenterOf(localPos), 0.0F)), 2.0D);
        // An out-of-reach click still counts as handled, so it is consumed without any effect.
        if (inReach.test(player)) {
            useTradeSchedule(serverPlayer, hand, train, null, burner, carriage.blockPosition(), inReach);
        }
        // Every path that reaches this point consumes the click.
        return true;
    }

    private static boolean occupiedBurner(@Nullable StructureTemplate.StructureBlockInfo info) {
        return info != null && info.state().getBlock() instanceof BlazeBurnerBlock
                && info.state().getValue(BlazeBurnerBlock.HEAT_LEVEL) != BlazeBurnerBlock.HeatLevel.NONE;
    }

    private static void useTradeSchedule(
            ServerPlayer player,
            InteractionHand hand,
            Train train,
            @Nullable UUID passenger,
            @Nullable Burner burner,
            BlockPos soundPos,
            Predicate<Player> inReach
    ) {
        // Spectators, dead players and players out of reach are refused before the held item is
        // inspected.
        if (player.isSpectator() || !player.isAlive() || !inReach.test(player)) {
            deny(player);
            return;
        }
        State state = state(train);
        ItemStack stack = player.getItemInHand(hand);
        // claim reads the held stack as a future ticket; anything else gives null.
        TicketData future = TrainFuturesExchange.claim(stack);
        // A held future is redeemed at the assigned trader before any other interaction.
        if (future != null && !state.schedule.isEmpty() && Objects.equals(passenger, state.conductor)
                && Objects.equals(burner, state.burner) && !state.editing() && !train.invalid) {
            redeemForPlayer(player, train, state, stack, future);
            return;
        }
        // Non-owners never install, edit or remove; they may only open the customer menu of the
        // assigned trader, and even a held schedule is refused.
        if (!canManage(train, player)) {
            // Other players may only open the customer menu at the assigned trader.
            if (!stack.is(AFNItems.TRAIN_TRADE_SCHEDULE.get()) && !state.schedule.isEmpty()
                    && Objects.equals(passenger, state.conductor) && Objects.equals(burner, state.burner)
                    && !state.editing() && !train.invalid) {
                TrainCustomerMenu.open(player, train, inReach);
            } else {
                deny(player);
            }
            return;
        }
        // With no schedule installed the held stack is read as a candidate; a stack that is not a
        // trade schedule decodes however TrainTradeScheduleData.read decides and is then checked
        // for access and frequency.
        if (state.schedule.isEmpty()) {
            TrainTradeScheduleData candidate = TrainTradeScheduleData.read(stack, player.registryAccess());
            if (!candidate.canAccess(player.getUUID())) {
                deny(player);
                return;
            }
            // Installing a schedule requires a usable frequency.
            if (!candidate.hasUsableFrequency()) {
                player.displayClientMessage(Component.translatable(
                        "gui.create_afn.trading.train_frequency_required").withStyle(ChatFormatting.RED), true);
                AllSoundEvents.DENY.playOnServer(player.level(), soundPos);
                return;
            }
            // One item is moved from the stack into the train; exactly one of passenger and burner
            // is non-null because interact passes no burner and interactWithBurner passes no
            // passenger.
            state.schedule = stack.copyWithCount(1);
            state.conductor = passenger;
            state.burner = burner;
            stack.shrink(1);
            // Start listening on the schedule's frequency right away.
            state.refreshReceiver(train, candidate);
            player.displayClientMessage(Component.translatable(
                    "gui.create_afn.trading.train_trader_assigned"), true);
        } else {
            // The owner must also have access to the installed schedule's frequency.
            if (!state.data(player.registryAccess()).canAccess(player.getUUID())) {
                deny(player);
                return;
            }
            // While someone has the schedule menu open, owner clicks do nothing at all.
            if (state.editing()) return;
            // Holding another schedule, or clicking a trader other than the assigned one, only
            // reports that a schedule is already installed.
            if (stack.is(AFNItems.TRAIN_TRADE_SCHEDULE.get())
                    || !Objects.equals(passenger, state.conductor) || !Objects.equals(burner, state.burner)) {
                player.displayClientMessage(Component.translatable(
                        "gui.create_afn.trading.train_schedule_installed"), true);
                return;
            }
            if (!player.isShiftKeyDown()) {
                // Index -1 is passed to the schedule menu for a schedule installed on a train
                // rather than held in an inventory slot.
                TrainTradeScheduleMenu.open(player, state.schedule, -1, train, inReach);
                return;
            }
            // Removal is shift-click with an empty hand, so the returned schedule always has a
            // free hand slot.
            if (!stack.isEmpty()) {
                player.displayClientMessage(Component.translatable("create.schedule.remove_with_empty_hand"), true);
                return;
            }
            // The installed stack goes back to the hand and clear resets every field, including
            // the receiver.
            player.setItemInHand(hand, state.schedule);
            state.clear();
        }
        // Both the install and removal paths end here: the inventory is marked changed, the
        // railway data is marked dirty so the new state is saved, and a confirm sound plays.
        player.getInventory().setChanged();
        Create.RAILWAYS.markTracksDirty();
        AllSoundEvents.CONFIRM.playOnServer(player.level(), soundPos);
    }

    private static void redeemForPlayer(
            ServerPlayer player,
            Train train,
            State state,
            ItemStack ticket,
            TicketData claim
    ) {
        // Only futures issued by the train's owner can be redeemed against its cargo;
        // claim.owner() is assumed non-null here.
        if (!claim.owner().equals(train.owner)) {
            player.displayClientMessage(Component.translatable(
                    "gui.create_afn.trading.future_issuer_mismatch"), true);
            return;
        }
        // The player's main inventory serves both as the delivery target and as the holder of the
        // ticket in the selected slot.
        PlayerMainInvWrapper inventory = new PlayerMainInvWrapper(player.getInventory());
        RegistryAccess registries = player.registryAccess();
        List<ItemStack> ledger = state.data(registries).carriers();
        // The plan takes goods from the train cargo and may change the ledger of carrier stacks; a
        // null plan means nothing can be delivered.
        TrainFuturesExchange.Plan plan = TrainFuturesExchange.plan(
                player.serverLevel(), claim, ticket.getCount(), TrainCargoPlan.cargo(train), ledger,
                new TrainFuturesExchange.Delivery(List.of(inventory)),
                new TrainFuturesExchange.TicketSlot(inventory, player.getInventory().selected, ticket));
        // The schedule copy is only rewritten when the plan changed the ledger.
        ItemStack schedule = plan == null ? null
                : plan.ledger() == ledger ? state.schedule
                : prepareFunds(plan.ledger(), state.schedule, registries);
        // The schedule copy is prepared before commit, so a failed save leaves the plan
        // uncommitted and nothing moves.
        if (schedule != null && plan.commit()) {
            state.schedule = schedule;
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            Create.RAILWAYS.markTracksDirty();
            player.displayClientMessage(Component.translatable(
                    "gui.create_afn.trading.future_redeemed", plan.tickets()), true);
            AllSoundEvents.CONFIRM.playOnServer(player.level(), player.blockPosition());
        } else {
            player.displayClientMessage(Component.translatable(
                    "gui.create_afn.trading.future_unavailable"), true);
        }
    }

    /**
     * Identifies a burner trader by carriage index and local block position; record equality
     * compares both fields.
     */
    private record Burner(int carriageIndex, BlockPos pos) {}

    /**
     * Shared refusal used by every access check: a red action-bar message and a deny sound at the
     * player.
     */
    public static void deny(ServerPlayer player) {
        player.displayClientMessage(
                Component.translatable("gui.create_afn.trading.access_denied").withStyle(ChatFormatting.RED),
                true
        );
        AllSoundEvents.DENY.playOnServer(player.level(), player.blockPosition());
    }

    public static void tick(Train train, Level level) {
        // Runs only on the server and only when Create's railway manager is the instance tied to
        // this server side.
        if (!(level instanceof ServerLevel serverLevel)
                || Create.RAILWAYS != Create.RAILWAYS.sided(serverLevel)) return;
        State state = state(train);
        if (state.schedule.isEmpty()) return;
        // An invalid train drops its receiver and queued passes but keeps its schedule and round.
        if (train.invalid) {
            state.stopReceiver();
            state.passingStops.clear();
            return;
        }
        // The decoded data is cached in State and rebuilt only when the schedule's component
        // object changes.
        TrainTradeScheduleData data = state.data(serverLevel.registryAccess());
        // The receiver is refreshed every tick so it follows the train's current position.
        state.refreshReceiver(train, data);
        // Leaving or changing station resets the per-rule sold counters, so sell limits count per
        // stop.
        state.updateSaleStop(train);
        GlobalStation station = train.getCurrentStation();
        // No trading happens while the schedule menu is open, so rules and funds aren't changed
        // under the editor.
        if (state.editing()) return;
        // Only the oldest passed station is worked on; the round at the current station waits
        // until the queue is empty.
        PassingStop passage = state.passingStops.peekFirst();
        if (passage != null) {
            // Stations passed without stopping settle their futures first; a pass recorded for the
            // station the train is standing at is dropped and left to the regular round.
            if (station != passage.station && !passage.tick(train, serverLevel, state, data)) return;
            state.passingStops.removeFirst();
        }
        // Rounds only run while standing at a station with speed at most STOPPED_SPEED.
        if (station == null || Math.abs(train.speed) > STOPPED_SPEED) return;
        // A finished round at this station is not repeated until leftStation clears lastStop.
        if (station.id.equals(state.lastStop) && state.round == null) return;

        // The station's block entity must be loaded and still belong to this station, otherwise
        // this tick is skipped.
        ServerLevel stationLevel = stationLevel(serverLevel, station);
        if (stationLevel == null) return;
        BlockPos pos = station.getBlockEntityPos();
        // A new station starts a fresh round with shuffled merchants; a round loaded from a save
        // for this same station is resumed.
        if (!station.id.equals(state.lastStop)) {
            state.lastStop = station.id;
            state.round = new Settlement(stationLevel, pos);
        }
        // round cannot be null here, because the early return above covers the finished case.
        if (state.round.tick(train, stationLevel, pos, state, data)) state.round = null;
        // Marking dirty after each step lets the round's cursors survive a save and reload.
        Create.RAILWAYS.markTracksDirty();
    }

    public static void passedStation(Train train, GlobalStation station) {
        State state = state(train);
        PassingStop previous = state.passingStops.peekLast();
        // Passes are only queued for owned, valid trains with a schedule and no open editor; at
        // most 8 wait, and one station passed twice in a row is queued once.
        if (train.owner == null || train.invalid || state.schedule.isEmpty() || state.editing()
                || state.passingStops.size() >= 8 || previous != null && previous.station == station) return;
        state.passingStops.addLast(new PassingStop(station));
    }

    @Nullable
    private static ServerLevel stationLevel(ServerLevel server, GlobalStation station) {
        ResourceKey<Level> dimension = station.getBlockEntityDimension();
        BlockPos pos = station.getBlockEntityPos();
        ServerLevel level;
        return dimension == null || pos == null || (level = server.getServer().getLevel(dimension)) == null
                || !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof StationBlockEntity block) || block.getStation() != station
                ? null : level;
    }

    /**
     * Clearing lastStop lets the next stop start a new round, and the sold counters start again
     * from zero.
     */
    public static void leftStation(Train train) {
        State state = state(train);
        if (state.schedule.isEmpty()) return;
        state.lastStop = null;
        state.saleStop = null;
        state.sold = new int[32];
        state.round = null;
    }

    /**
     * A null level keeps the state unchanged, so the schedule is neither dropped nor cleared.
     */
    public static void disassembled(Train train, @Nullable ServerLevel level, BlockPos pos) {
        State state = state(train);
        if (state.schedule.isEmpty() || level == null) return;
        // The installed schedule drops at the disassembly position.
        Block.popResource(level, pos, state.schedule);
        state.clear();
        Create.RAILWAYS.markTracksDirty();
    }

    /**
     * Nothing is written without a schedule; read then finds an empty compound and restores
     * nothing.
     */
    public static void write(Train train, CompoundTag tag, HolderLookup.Provider registries) {
        State state = state(train);
        if (state.schedule.isEmpty()) return;
        CompoundTag trade = new CompoundTag();
        trade.put("Schedule", state.schedule.save(registries));
        if (state.timetableUnlocked) trade.putBoolean("TimetableUnlocked", true);
        if (state.conductor != null) trade.putUUID("Conductor", state.conductor);
        if (state.burner != null) {
            trade.putInt("BurnerCarriage", state.burner.carriageIndex());
            trade.putLong("BurnerPos", state.burner.pos().asLong());
        }
        if (state.lastStop != null) trade.putUUID("LastStop", state.lastStop);
        // Sold is always written, and read uses its presence to tell new saves from older ones.
        trade.putIntArray("Sold", state.sold);
        if (state.saleStop != null) trade.putUUID("SaleStop", state.saleStop);
        if (state.round != null) trade.put("Round", state.round.save());
        tag.put(TRADE_TAG, trade);
    }

    public static void read(Train train, CompoundTag tag, HolderLookup.Provider registries) {
        // A missing tag gives an empty compound, which parses to an empty stack and is rejected
        // below.
        CompoundTag trade = tag.getCompound(TRADE_TAG);
        ItemStack schedule = ItemStack.parseOptional(registries, trade.getCompound("Schedule"));
        // Anything other than a single trade schedule item leaves the train without a trader.
        if (!schedule.is(AFNItems.TRAIN_TRADE_SCHEDULE.get()) || schedule.getCount() != 1) return;

        State state = state(train);
        state.schedule = schedule;
        state.timetableUnlocked = trade.getBoolean("TimetableUnlocked");
        state.conductor = trade.hasUUID("Conductor") ? trade.getUUID("Conductor") : null;
        // A burner trader is only restored when no conductor is set.
        if (state.conductor == null && trade.contains("BurnerCarriage", Tag.TAG_INT)
                && trade.contains("BurnerPos", Tag.TAG_LONG)) {
            int carriageIndex = trade.getInt("BurnerCarriage");
            if (carriageIndex >= 0 && carriageIndex < train.carriages.size()) {
                state.burner = new Burner(carriageIndex, BlockPos.of(trade.getLong("BurnerPos")));
            }
        }
        int[] sold = trade.getIntArray("Sold");
        // A Sold array of any other length, including the empty array of older saves, leaves the
        // fresh 32-slot counter in place.
        if (sold.length == state.sold.length) state.sold = sold;
        state.lastStop = trade.hasUUID("LastStop") ? trade.getUUID("LastStop") : null;
        // Older saves without SaleStop treat the last stop as the station the counters belong to.
        state.saleStop = trade.hasUUID("SaleStop") ? trade.getUUID("SaleStop") : state.lastStop;
        // A round is only restored together with the station it belongs to.
        if (state.lastStop != null && trade.contains("Round", Tag.TAG_COMPOUND)) {
            state.round = new Settlement(trade.getCompound("Round"));
            // An empty Sold array marks an older save, whose stored remaining count is converted
            // into the sold counter.
            if (sold.length == 0) state.round.restoreLegacyLimit(state, state.data(registries));
        }
    }

    /// A station passed without stopping; only counter futures are settled there.
    private static final class PassingStop {
        private final GlobalStation station;
        @Nullable
        private Settlement settlement;

        PassingStop(GlobalStation station) {
            this.station = station;
        }

        /**
         * Returns true when the pass is done; an unloaded or replaced station also counts as done
         * and is dropped.
         */
        boolean tick(Train train, ServerLevel server, State state, TrainTradeScheduleData data) {
            ServerLevel level = stationLevel(server, station);
            if (level == null) return true;
            BlockPos pos = station.getBlockEntityPos();
            // Passing with stopped=false gives no cloths, so only futures at counters are
            // delivered.
            if (settlement == null) settlement = new Settlement(level, pos, false);
            return settlement.advanceFutures(train, level, pos, state, data);
        }
    }

    private static final class Settlement {
        /**
         * Counter positions packed with BlockPos.asLong, in the shuffled order they are visited.
         */
        private final long[] counters;
        /**
         * Cloth positions, packed the same way; empty for passing stops.
         */
        private final long[] cloths;
        /**
         * Priced merchants gathered while ranking the current rule, emptied once sorted into
         * ranked.
         */
        private final List<RankedMerchant> offers = new ArrayList<>();

        @Nullable
        private long[] ranked;
        /**
         * False during the sell phase against counters, true during the buy phase against cloths.
         */
        private boolean buying;
        private int ruleIndex;
        /**
         * Position in counters or cloths of the next merchant to price while ranking.
         */
        private int scanned;
        /**
         * Position in ranked of the next merchant to trade with.
         */
        private int merchantIndex;
        /**
         * Cursor over cloths followed by counters for future settlement; indices at or beyond
         * cloths.length address counters.
         */
        private int futureMerchant;
        /**
         * Position in the future-slot list when loading at a cloth, or slot in the counter's
         * futures when delivering at a counter.
         */
        private int futureSlot;
        @Nullable
        private int[] readyTrainFutures;
        @Nullable
        private int[] readyCounterFutures;
        /**
         * Set for saves that predate readyTrainFutures, whose futureSlot then holds a ledger slot
         * rather than a list position.
         */
        private boolean legacyFutureCursor;

        Settlement(ServerLevel level, BlockPos station) {
            this(level, station, true);
        }

        /**
         * Both position lists are taken and shuffled once per round, so the merchant set is fixed
         * for the whole round.
         */
        Settlement(ServerLevel level, BlockPos station, boolean stopped) {
            this.counters = shuffled(TradingStations.counters(level, station));
            // Cloths are only visited when the train has stopped.
            this.cloths = stopped ? shuffled(TradingStations.cloths(level, station)) : new long[0];
        }

        /**
         * Shuffling keeps the same merchant from always being visited first within each ranked
         * price tier and in the futures scan.
         */
        private static long[] shuffled(List<? extends BlockEntity> merchants) {
            ArrayList<? extends BlockEntity> choices = new ArrayList<>(merchants);
            Collections.shuffle(choices, ThreadLocalRandom.current());
            return choices.stream().mapToLong(merchant -> merchant.getBlockPos().asLong()).toArray();
        }

        Settlement(CompoundTag tag) {
            counters = tag.getLongArray("Counters");
            cloths = tag.getLongArray("Cloths");
            buying = tag.getBoolean("Buying");
            // Cursors read from a save are clamped to the stored merchant lists so a corrupt value
            // can't index past them.
            futureMerchant = Math.clamp(tag.getInt("FutureMerchant"), 0, cloths.length + counters.length);
            futureSlot = Math.max(0, tag.getInt("FutureSlot"));
            if (tag.contains("ReadyTrainFutures", Tag.TAG_INT_ARRAY)) {
                readyTrainFutures = tag.getIntArray("ReadyTrainFutures");
            } else {
                legacyFutureCursor = true;
            }
            if (tag.contains("ReadyCounterFutures", Tag.TAG_INT_ARRAY)) {
                readyCounterFutures = tag.getIntArray("ReadyCounterFutures");
            }
            // The clamp of 32 matches the size of the sold counters.
            ruleIndex = Math.clamp(tag.getInt("Rule"), 0, 32);
            if (tag.contains("Ranked", Tag.TAG_LONG_ARRAY)) {
                ranked = tag.getLongArray("Ranked");
                merchantIndex = Math.clamp(tag.getInt("Merchant"), 0, ranked.length);
            } else if (tag.getInt("Merchant") > 0) {
                // Older saves stored only a scan position; keep the merchants not yet visited.
                long[] candidates = buying ? cloths : counters;
                int completed = Math.min(candidates.length, tag.getInt("Merchant"));
                ranked = Arrays.copyOfRange(candidates, completed, candidates.length);
            }
            // Old saves without Remaining give -1, which restoreLegacyLimit ignores.
            legacyRemaining = tag.contains("Remaining") ? tag.getInt("Remaining") : -1;
        }

        /// Converts the remaining count stored by older saves into the per-rule sold counter.
        void restoreLegacyLimit(State state, TrainTradeScheduleData data) {
            // Example: limit 64 with 40 remaining gives sold 24; 80 remaining gives max(0, -16) =
            // 0.
            if (!buying && ruleIndex < data.sell().size() && legacyRemaining >= 0) {
                state.sold[ruleIndex] = Math.max(0,
                        data.sell().get(ruleIndex).limit() - legacyRemaining);
            }
        }

        private int legacyRemaining = -1;

        /**
         * scanned and offers are not saved, so a ranking in progress restarts from its first
         * candidate after a reload, and legacyRemaining is not written back.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLongArray("Counters", counters);
            tag.putLongArray("Cloths", cloths);
            tag.putBoolean("Buying", buying);
            tag.putInt("Rule", ruleIndex);
            if (ranked != null) tag.putLongArray("Ranked", ranked);
            tag.putInt("Merchant", merchantIndex);
            tag.putInt("FutureMerchant", futureMerchant);
            tag.putInt("FutureSlot", futureSlot);
            if (readyTrainFutures != null) tag.putIntArray("ReadyTrainFutures", readyTrainFutures);
            if (readyCounterFutures != null) tag.putIntArray("ReadyCounterFutures", readyCounterFutures);
            return tag;
        }

        boolean tick(
                Train train,
                ServerLevel level,
                BlockPos station,
                State state,
                TrainTradeScheduleData data
        ) {
            // All futures are settled before any rule trades.
            if (!advanceFutures(train, level, station, state, data)) return false;
            // Without configured rules only futures are settled.
            if (!data.configured()) return true;

            RegistryAccess registries = level.registryAccess();
            // Plans are built over the live cargo and the funds of the current schedule.
            TrainCargoPlan stocks = new TrainCargoPlan(train);
            TrainFundsPlan money = new TrainFundsPlan(stocks, data.carriers());
            int attempted = 0;
            // Each candidate priced and each ranked merchant visited counts against the budget;
            // moving between rules does not.
            while (attempted < MERCHANTS_PER_TICK) {
                List<TrainTradeScheduleData.Rule> rules = buying ? data.buy() : data.sell();
                // Sell rules run first, then buy rules; the round ends when the buy list is
                // exhausted.
                if (ruleIndex >= rules.size()) {
                    if (buying) return true;
                    buying = true;
                    ruleIndex = 0;
                    resetRanking();
                    continue;
                }

                TrainTradeScheduleData.Rule rule = rules.get(ruleIndex);
                ItemStack item = rule.item();
                int count = money.goodsStock(item);
                // Selling offers stock above threshold; buying fills up to limit. Example:
                // threshold 10 with 25 in stock gives 15; a limited rule with limit 20 and 12
                // already sold gives min(8, 15) = 8.
                int max = buying ? rule.limit() - count : count - rule.threshold();
                if (!buying && rule.limited()) max = Math.min(rule.limit() - state.sold[ruleIndex], max);
                // Rules are skipped without a currency, when trading a currency for itself, when
                // nothing is to trade, or when buying with stock already at the trigger (checked
                // only before ranking) or with no fund in that currency.
                if (rule.currency() == null || rule.exchangesSameCurrency() || max <= 0
                        || buying && (ranked == null && count >= rule.buyTriggerStock()
                        || !money.catalog().containsKey(rule.currency()))) {
                    nextRule();
                    continue;
                }

                // Ranking prices one candidate per step; only merchants with an acceptable price
                // enter offers.
                if (ranked == null) {
                    long[] candidates = buying ? cloths : counters;
                    if (scanned < candidates.length) {
                        long position = candidates[scanned++];
                        TableClothTrainTrades.Price price = eligiblePrice(
                                train.owner, level, station, BlockPos.of(position), rule, item);
                        if (price != null) offers.add(new RankedMerchant(position, price));
                        attempted++;
                        continue;
                    }
                    Comparator<RankedMerchant> byUnitPrice = Comparator.comparing(
                            RankedMerchant::price, TableClothTrainTrades.Price::compareUnitPrice);
                    // Buying ranks the cheapest unit price first, selling ranks the highest first.
                    offers.sort(buying ? byUnitPrice : byUnitPrice.reversed());
                    ranked = offers.stream().mapToLong(RankedMerchant::position).toArray();
                    offers.clear();
                }

                // After the last ranked merchant the next rule starts.
                if (merchantIndex >= ranked.length) {
                    nextRule();
                    continue;
                }

                BlockPos pos = BlockPos.of(ranked[merchantIndex++]);
                attempted++;
                // Unloaded or out-of-range merchants still use up budget and are skipped for this
                // rule.
                if (!level.hasChunkAt(pos) || !TradingStations.inRange(pos, station)) continue;
                BlockEntity merchant = level.getBlockEntity(pos);
                ItemStack prepared = null;
                if (!buying && merchant instanceof TradeCounterBlockEntity stand) {
                    prepared = sell(train, station, state, registries, stocks, money, rule, item, max, stand);
                } else if (buying && merchant instanceof TableClothBlockEntity cloth) {
                    prepared = buy(train.owner, level, station, state, registries, stocks, money, rule, item, max, cloth);
                }
                // A successful trade stores the new schedule and ends the tick; since
                // merchantIndex already advanced, the next tick re-reads the data and goes on with
                // the next merchant of the same rule.
                if (prepared != null) {
                    state.schedule = prepared;
                    return false;
                }
                // Plans are rebuilt after a failed attempt because sell and buy may have staged
                // changes in them before giving up.
                stocks = new TrainCargoPlan(train);
                money = new TrainFundsPlan(stocks, data.carriers());
            }
            return false;
        }

        private boolean advanceFutures(
                Train train,
                ServerLevel level,
                BlockPos station,
                State state,
                TrainTradeScheduleData data
        ) {
            // Positions of the ledger slots holding futures, as given by the schedule data.
            List<Integer> slots = data.futureSlots();
            // The snapshot is taken once per round, on entering the cloth phase.
            if (futureMerchant < cloths.length) {
                if (readyTrainFutures == null) {
                    readyTrainFutures = slots.stream().mapToInt(
                            slotIndex -> data.carriers().get(slotIndex).getCount()).toArray();
                    // binarySearch returns the insertion point for a ledger slot no longer listed;
                    // example: slots [2, 5, 9] with stored slot 6 gives -3, so the cursor becomes
                    // 2.
                    if (legacyFutureCursor) {
                        int next = Collections.binarySearch(slots, futureSlot);
                        futureSlot = next < 0 ? -next - 1 : next;
                    }
                }
                // With no futures aboard the cloth phase is skipped at once.
                if (readyTrainFutures.length == 0 || slots.isEmpty()) {
                    // No futures aboard: skip the cloth phase at once.
                    futureMerchant = cloths.length;
                    futureSlot = 0;
                }
            }
            int total = cloths.length + counters.length;
            // The scan is capped at MERCHANTS_PER_TICK * 16 positions per tick; skipped merchants
            // and slots use it up.
            for (int scan = 0; scan < MERCHANTS_PER_TICK * 16 && futureMerchant < total; scan++) {
                boolean loading = futureMerchant < cloths.length;
                long position = loading ? cloths[futureMerchant] : counters[futureMerchant - cloths.length];
                BlockPos pos = BlockPos.of(position);
                // Unloaded or out-of-range merchants read as null and are passed over below.
                BlockEntity merchant = level.hasChunkAt(pos) && TradingStations.inRange(pos, station)
                        ? level.getBlockEntity(pos) : null;
                // Cloths without an owner fall through and are skipped like any other non-counter.
                if (loading && merchant instanceof TableClothBlockEntity cloth && cloth.owner != null) {
                    // Once every snapshot slot has been tried at this cloth, the next merchant
                    // starts with a fresh slot cursor.
                    if (futureSlot >= slots.size() || futureSlot >= readyTrainFutures.length) {
                        futureMerchant++;
                        futureSlot = 0;
                        readyCounterFutures = null;
                        continue;
                    }
                    int next = futureSlot++;
                    int slot = slots.get(next);
                    ItemStack ticket = data.carriers().get(slot);
                    // A slot may redeem no more than it held at the snapshot, so futures added
                    // during the round wait for the next one.
                    int available = Math.min(ticket.getCount(), readyTrainFutures[next]);
                    if (available <= 0) continue;
                    TicketData claim = TrainFuturesExchange.claim(ticket);
                    // Only futures issued by this cloth's owner are loaded from its warehouse.
                    if (claim == null || !claim.owner().equals(cloth.owner)) continue;
                    int redeemed = loadFuture(train, level, station, state, data, cloth, slot, ticket, claim, available);
                    readyTrainFutures[next] -= redeemed;
                    // When the whole stack was redeemed, its snapshot entry is removed and the
                    // cursor stays at next, so the following entry takes that position.
                    if (redeemed == ticket.getCount()) {
                        System.arraycopy(readyTrainFutures, next + 1, readyTrainFutures, next,
                                readyTrainFutures.length - next - 1);
                        readyTrainFutures = Arrays.copyOf(readyTrainFutures, readyTrainFutures.length - 1);
                        futureSlot = next;
                    }
                    // One load per tick, so the next tick works on a freshly read schedule.
                    return false;
                }

                // Counters are only served when owned, bound to this station, and the train has an
                // owner to match futures against.
                if (loading || !(merchant instanceof TradeCounterBlockEntity counter)
                        || counter.owner() == null || !station.equals(counter.station()) || train.owner == null) {
                    futureMerchant++;
                    futureSlot = 0;
                    readyCounterFutures = null;
                    continue;
                }
                ItemStackHandler tickets = counter.futures();
                // The snapshot is rebuilt when missing or when the counter's slot count no longer
                // matches it.
                if (readyCounterFutures == null || readyCounterFutures.length != tickets.getSlots()) {
                    readyCounterFutures = new int[tickets.getSlots()];
                    for (int i = 0; i < tickets.getSlots(); i++) {
                        readyCounterFutures[i] = tickets.getStackInSlot(i).getCount();
                    }
                }
                if (futureSlot >= tickets.getSlots()) {
                    futureMerchant++;
                    futureSlot = 0;
                    readyCounterFutures = null;
                    continue;
                }
                int slot = futureSlot++;
                ItemStack ticket = tickets.getStackInSlot(slot);
                int available = Math.min(ticket.getCount(), readyCounterFutures[slot]);
                if (available <= 0) continue;
                TicketData claim = TrainFuturesExchange.claim(ticket);
                // Only futures issued by the train's owner are delivered from the train's cargo.
                if (claim == null || !claim.owner().equals(train.owner)) continue;
                deliverFuture(train, level, state, data, counter, slot, ticket, claim, available);
                // One delivery per tick; the next tick works on freshly read inventories.
                return false;
            }
            // False means the scan budget ran out first; the cursors resume there next tick.
            return futureMerchant >= total;
        }

        /**
         * Returns the number of tickets redeemed, or 0 when nothing was committed.
         */
        private static int loadFuture(
                Train train,
                ServerLevel level,
                BlockPos station,
                State state,
                TrainTradeScheduleData data,
                TableClothBlockEntity cloth,
                int slot,
                ItemStack ticket,
                TicketData claim,
                int available
        ) {
            // A null warehouse means the cloth has nowhere to take the goods from.
            TableClothTrainTrades.Warehouse warehouse =
                    TableClothTrainTrades.futureWarehouse(level, station, cloth, claim.owner());
            if (warehouse == null) return 0;
            // Goods come from the warehouse into the train's cargo; no ledger is passed, so the
            // plan reports collected payment instead.
            TrainFuturesExchange.Plan transfer = TrainFuturesExchange.plan(
                    level, claim, available, warehouse.inventory(), List.of(),
                    new TrainFuturesExchange.Delivery(List.of(TrainCargoPlan.cargo(train)), null, true),
                    null);
            if (transfer == null) return 0;
            ArrayList<ItemStack> assets = new ArrayList<>(data.carriers());
            // The ledger copy drops the redeemed tickets from this slot; a count of 0 leaves an
            // empty stack.
            assets.set(slot, ticket.copyWithCount(ticket.getCount() - transfer.tickets()));
            // Collected payment is added to a copy of the ledger.
            for (ItemStack received : transfer.collected()) TrainTradeScheduleData.addFunds(assets, received);
            // The schedule copy is saved before commit, so a failed save leaves the warehouse and
            // cargo unchanged.
            ItemStack updated = prepareFunds(assets, state.schedule, level.registryAccess());
            if (updated == null || !transfer.commit()) return 0;
            state.schedule = updated;
            warehouse.changed();
            AllSoundEvents.STOCK_TICKER_TRADE.playOnServer(level, cloth.getBlockPos());
            return transfer.tickets();
        }

        private static void deliverFuture(
                Train train,
                ServerLevel level,
                State state,
                TrainTradeScheduleData data,
                TradeCounterBlockEntity counter,
                int slot,
                ItemStack ticket,
                TicketData claim,
                int available
        ) {
            // The transfer runs inside TradeInventoryProtection.authorized, so it may touch the
            // counter's inventories.
            TradeInventoryProtection.authorized(() -> {
                // The rear inventory, when modifiable, is listed before the counter's cargo as a
                // destination.
                ArrayList<IItemHandlerModifiable> destination = new ArrayList<>(2);
                IItemHandler rearHandler = counter.rearInventory();
                if (rearHandler instanceof IItemHandlerModifiable rear) destination.add(rear);
                destination.add(counter.cargo());
                List<ItemStack> ledger = data.carriers();
                // Goods come from the train's cargo; redeemed tickets are taken from the counter's
                // futures slot.
                TrainFuturesExchange.Plan transfer = TrainFuturesExchange.plan(
                        level, claim, available, TrainCargoPlan.cargo(train), ledger,
                        new TrainFuturesExchange.Delivery(destination, counter.futures(), false),
                        new TrainFuturesExchange.TicketSlot(counter.futures(), slot, ticket));
                if (transfer == null) return false;
                // The schedule copy is only rewritten when the plan changed the ledger.
                ItemStack updated = transfer.ledger() == ledger ? state.schedule
                        : prepareFunds(transfer.ledger(), state.schedule, level.registryAccess());
                if (updated == null || !transfer.commit()) return false;
                state.schedule = updated;
                counter.menuInventoryChanged();
                Create.RAILWAYS.markTracksDirty();
                AllSoundEvents.CONFIRM.playOnServer(level, counter.getBlockPos());
                return true;
            });
        }

        /**
         * Returns the merchant's price for the current rule, or null when this merchant can't take
         * part.
         */
        @Nullable
        private TableClothTrainTrades.Price eligiblePrice(
                @Nullable UUID trainOwner,
                ServerLevel level,
                BlockPos station,
                BlockPos pos,
                TrainTradeScheduleData.Rule rule,
                ItemStack item
        ) {
            if (!level.hasChunkAt(pos) || !TradingStations.inRange(pos, station)) return null;
            BlockEntity merchant = level.getBlockEntity(pos);
            TableClothTrainTrades.Price price;
            // Cloths are eligible only when the rule accepts their owner and they are bound to
            // this station.
            if (buying && merchant instanceof TableClothBlockEntity cloth
                    && rule.acceptsMerchant(trainOwner, cloth.owner)
                    && station.equals(((TableClothStationAccess) cloth).afnTradeStation())) {
                price = TableClothTrainTrades.price(level, cloth, item);
            } else if (!buying && merchant instanceof TradeCounterBlockEntity stand
                    && rule.acceptsMerchant(trainOwner, stand.owner()) && stand.automaticFor(trainOwner)
                    && station.equals(stand.station()) && stand.currency() != null && stand.accepts(item)) {
                // Counters buy at their own unit price, one item per lot.
                price = new TableClothTrainTrades.Price(TicketCurrency.Key.of(stand.currency()),
                        stand.unitPrice(), 1);
            } else return null;
            // Prices that are not positive, in another currency or outside the rule's bounds are
            // rejected.
            return price == null || price.lotPrice().signum() <= 0
                    || !rule.currency().equals(price.currency())
                    || !rule.acceptsPrice(price.lotPrice(), price.lotSize(), buying)
                    ? null : price;
        }

        /**
         * Moving to the next rule discards the ranking so it is rebuilt for the new item.
         */
        private void nextRule() {
            ruleIndex++;
            resetRanking();
        }

        private void resetRanking() {
            ranked = null;
            offers.clear();
            scanned = 0;
            merchantIndex = 0;
        }

        private record RankedMerchant(long position, TableClothTrainTrades.Price price) {}

        @Nullable
        private ItemStack sell(
                Train train,
                BlockPos station,
                State state,
                HolderLookup.Provider registries,
                TrainCargoPlan stocks,
                TrainFundsPlan money,
                TrainTradeScheduleData.Rule rule,
                ItemStack item,
                int amount,
                TradeCounterBlockEntity stand
        ) {
            // Conditions are rechecked at the visit because the counter may have changed since
            // ranking.
            if (!rule.acceptsMerchant(train.owner, stand.owner()) || !stand.automaticFor(train.owner)
                    || !Objects.equals(station, stand.station())
                    || !rule.acceptsPrice(stand.unitPrice(), 1, false)
                    || stand.currency() == null
                    || !rule.currency().equals(TicketCurrency.Key.of(stand.currency()))) return null;
            // The quote is sized by how much payment the funds can take for the given amount.
            TradeCounterBlockEntity.CounterSale quote = stand.quoteSale(
                    item, money.saleCapacity(item, amount));
            // sellGoods stages the removal in the plan; the payout notes are then added to the
            // funds.
            if (quote == null || !money.sellGoods(item, quote.quantity())) return null;
            for (ItemStack note : quote.payout()) money.receive(note);
            // The schedule with the new funds is prepared before the counter trade, which commits
            // through the cargo transaction.
            ItemStack receipt = money.prepare(state.schedule, registries);
            if (receipt == null || !stand.trade(stocks.transaction(), train.owner, train.name.getString(), quote)) {
                return null;
            }
            // Only limited rules count sales, under this rule's index.
            if (rule.limited()) state.sold[ruleIndex] += quote.quantity();
            return receipt;
        }

        @Nullable
        private ItemStack buy(
                @Nullable UUID trainOwner,
                ServerLevel level,
                BlockPos station,
                State state,
                HolderLookup.Provider registries,
                TrainCargoPlan stocks,
                TrainFundsPlan money,
                TrainTradeScheduleData.Rule rule,
                ItemStack item,
                int amount,
                TableClothBlockEntity cloth
        ) {
            if (!rule.acceptsMerchant(trainOwner, cloth.owner)
                    || !station.equals(((TableClothStationAccess) cloth).afnTradeStation())) return null;
            // A fresh quote is taken at the visit, since stock and price may have changed since
            // ranking.
            TableClothTrainTrades.Quote quote = TableClothTrainTrades.quote(level, cloth, item);
            if (quote == null || quote.lotSize() <= 0 || quote.lotPrice().signum() <= 0
                    || !rule.currency().equals(quote.currency())
                    || !rule.acceptsPrice(quote.lotPrice(), quote.lotSize(), true)) return null;
            TrainTradeScheduleData.Fund fund = money.catalog().get(quote.currency());
            if (fund == null) return null;
            // Example: receiving capacity 100 with lot size 16 gives 6 lots; a balance of 50 at
            // lot price 8 gives 6 (6.25 rounded down), so 6 lots are bought.
            int lots = money.receivingCapacity(item, Math.min(amount, quote.available())) / quote.lotSize();
            lots = fund.balance().divideToIntegralValue(quote.lotPrice())
                    .min(BigDecimal.valueOf(lots)).intValueExact();
            if (lots <= 0) return null;

            // The payment may cover fewer lots than planned; units follow the lots actually paid.
            LotPayment payment = findPayment(money, quote.currency(), quote.lotPrice(), lots);
            if (payment == null) return null;
            int units = payment.lots() * quote.lotSize();
            TableClothTrainTrades.Plan pricedSale = TableClothTrainTrades.plan(
                    level, cloth, quote, units, payment.notes());
            // The cloth plan, the staged receipt of goods and the cargo check must all succeed
            // before committing.
            if (pricedSale == null || !money.receiveGoods(item, units) || !stocks.matches()) return null;
            // The schedule copy is prepared before the purchase is committed.
            ItemStack prepared = money.prepare(state.schedule, registries);
            // A failed save or commit returns null, so the tick moves on to the next merchant.
            return prepared != null && pricedSale.commit(stocks.transaction()) ? prepared : null;
        }
    }

    /**
     * Lots actually paid for and the notes paying them.
     */
    private record LotPayment(int lots, List<ItemStack> notes) {}

    @Nullable
    private static LotPayment findPayment(
            TrainFundsPlan money,
            TicketCurrency.Key currency,
            BigDecimal lotPrice,
            int lots
    ) {
        // Quantities are tried in multiples of the step reported by lotStep.
        int step = money.lotStep(currency, lotPrice);
        // Example: 10 lots with step 3 tries 9, then 6, then 3.
        int quantity = lots - lots % step;
        // Try a bounded number of descending quantities, then fall back to a single step.
        for (int attempt = 0; attempt < PAYOUT_TRIALS && quantity > 0; attempt++, quantity -= step) {
            List<ItemStack> payment = money.pay(currency, lotPrice.multiply(BigDecimal.valueOf(quantity)));
            if (payment != null) return new LotPayment(quantity, payment);
        }
        // The single-step fallback only runs after all 16 tries failed; example: 100 lots with
        // step 1 tries 100 down to 85, then 1.
        if (quantity >= step) {
            List<ItemStack> payment = money.pay(currency, lotPrice.multiply(BigDecimal.valueOf(step)));
            if (payment != null) return new LotPayment(step, payment);
        }
        return null;
    }

    static void appendReceipt(List<ItemStack> funds, ItemStack payout) {
        // The first wallet or card holder that accepts the payout keeps it; otherwise it is added
        // as a new fund.
        for (int i = 0; i < funds.size(); i++) {
            ItemStack stack = funds.get(i);
            // The first Wallet or Card Holder that accepts the payout keeps it; otherwise it becomes a new fund.
            if (stack.is(AFNItems.TICKET_WALLET.get())
                    || stack.getItem() instanceof TicketCardHolderItem) {
                // The deposit works on a copy, so a failed deposit leaves the original carrier
                // untouched.
                ItemStack carrier = stack.copy();
                if (TicketStorageTransfer.deposit(carrier, payout.copy(), -1, "", null, -1).success()) {
                    funds.set(i, carrier);
                    return;
                }
            }
        }
        TrainTradeScheduleData.addFunds(funds, payout);
    }

    @Nullable
    static ItemStack prepareFunds(List<ItemStack> funds, ItemStack schedule, HolderLookup.Provider registries) {
        ItemStack trial = schedule.copy();
        TrainTradeScheduleData data = TrainTradeScheduleData.read(trial, registries);
        data.replaceFunds(funds);
        return data.save(trial, registries) ? trial : null;
    }

    public static final class State {
        /**
         * An empty stack means no trader is installed; most entry points return early on it.
         */
        ItemStack schedule = ItemStack.EMPTY;
        @Nullable
        UUID conductor;
        @Nullable
        private Burner burner;
        private boolean timetableUnlocked;
        @Nullable
        UUID lastStop;
        /**
         * The open schedule menu, if any; while set, settlement and redemption stop.
         */
        @Nullable
        TrainTradeScheduleMenu editor;
        @Nullable
        private Settlement round;
        /**
         * Stations passed without stopping, oldest first, capped at 8 by passedStation.
         */
        private final ArrayDeque<PassingStop> passingStops = new ArrayDeque<>();
        /// The station the per-rule [#sold] counts belong to.
        @Nullable
        private UUID saleStop;
        /**
         * Incremented by rulesChanged.
         */
        int generation;
        /**
         * Units sold per sell rule index at saleStop; indices follow the rule list.
         */
        int[] sold = new int[32];

        /**
         * The component object the cached data was decoded from, compared by identity.
         */
        @Nullable private Object cachedComponent;
        @Nullable private TrainTradeScheduleData cachedData;

        @Nullable private ChannelEndpoint receiver;
        @Nullable private ServerLevel receiverLevel;
        @Nullable private BlockPos receiverPosition;
        @Nullable private Couple<RedstoneLinkNetworkHandler.Frequency> nativeFrequency;
        // The schedule data the current frequency pair was computed from.
        @Nullable private TrainTradeScheduleData receiverData;
        private ChannelFrequencyPair frequency = ChannelFrequencyPair.empty();

        TrainTradeScheduleData data(HolderLookup.Provider registries) {
            CompoundTag custom = schedule.get(AFNDataComponents.TRAIN_TRADE_DATA);
            // The trade data component takes precedence; without it the custom data component
            // decides whether the cache is stale.
            Object key = custom == null ? schedule.get(DataComponents.CUSTOM_DATA) : custom;
            // The cache is reused only while the same component object is on the stack, so a saved
            // change that swaps the component forces a re-read.
            if (cachedData == null || cachedComponent != key) {
                cachedData = TrainTradeScheduleData.read(schedule, registries);
                cachedComponent = key;
            }
            return cachedData;
        }

        /**
         * Any change of current station, including departing to none, resets the sold counters.
         */
        void updateSaleStop(Train train) {
            GlobalStation station = train.getCurrentStation();
            UUID current = station == null ? null : station.id;
            if (Objects.equals(current, saleStop)) return;
            saleStop = current;
            sold = new int[32];
            Create.RAILWAYS.markTracksDirty();
        }

        boolean editing() {
            return editor != null;
        }

        /**
         * Rule changes reset the sold counters and drop the round and any queued passes, so
         * settlement restarts with the new rules.
         */
        void rulesChanged() {
            generation++;
            sold = new int[32];
            round = null;
            passingStops.clear();
        }

        private void clear() {
            rulesChanged();
            schedule = ItemStack.EMPTY;
            conductor = null;
            burner = null;
            timetableUnlocked = false;
            saleStop = null;
            lastStop = null;
            editor = null;
            round = null;
            cachedComponent = null;
            cachedData = null;
            stopReceiver();
        }

        /**
         * Closes the AFN endpoint and forgets the native frequency, so unlocked then reports
         * false.
         */
        private void stopReceiver() {
            if (receiver != null) receiver.close();
            receiver = null;
            receiverLevel = null;
            receiverPosition = null;
            nativeFrequency = null;
            receiverData = null;
            frequency = ChannelFrequencyPair.empty();
        }

        private void refreshReceiver(Train train, TrainTradeScheduleData data) {
            // Without a frequency the receiver is stopped only if one is running.
            if (!data.hasFrequency()) {
                if (receiverLevel != null) stopReceiver();
                return;
            }

            CarriageContraptionEntity entity = null;
            // The first alive carriage entity in a server level hosts the receiver.
            for (Carriage carriage : train.carriages) {
                entity = carriage.anyAvailableEntity();
                if (entity != null && entity.isAlive() && entity.level() instanceof ServerLevel) break;
            }
            // With no loaded carriage the receiver is stopped until one returns.
            if (entity == null || !entity.isAlive() || !(entity.level() instanceof ServerLevel level)) {
                if (receiverLevel != null) stopReceiver();
                return;
            }

            BlockPos pos = entity.blockPosition();
            // A receiver that closed itself is discarded so a new one can be created below.
            if (receiver != null && receiver.closed()) stopReceiver();
            // Reuse the cached pair while the schedule data is unchanged; nothing to do if the
            // receiver is already in place.
            ChannelFrequencyPair pair = data == receiverData ? frequency
                    : ChannelFrequencyPair.of(data.get(0), data.get(1));
            receiverData = data;
            boolean samePair = pair.equals(frequency);
            // Nothing changed: same pair, same level and same position.
            if (samePair && level == receiverLevel && pos.equals(receiverPosition)) return;
            if (!samePair) {
                frequency = pair;
                // If either frequency item is an AFN board, the AFN channel endpoint is used;
                // otherwise the pair is matched against Create's redstone link network in
                // unlocked.
                boolean afn = AFNItems.isBoard(data.get(0)) || AFNItems.isBoard(data.get(1));
                nativeFrequency = afn ? null : Couple.create(RedstoneLinkNetworkHandler.Frequency.of(data.get(0)),
                        RedstoneLinkNetworkHandler.Frequency.of(data.get(1)));
                // An unusable AFN pair closes any existing endpoint.
                if (afn && AFNChannelApi.isUsable(pair)) {
                    if (receiver == null) {
                        receiver = AFNChannelApi.createEndpoint(level, pos, pair, ChannelMode.RECEIVE,
                                ChannelIdentity.named(train.id, "commercial-lock"));
                        receiver.attach();
                    } else {
                        receiver.setFrequencies(pair);
                    }
                } else if (receiver != null) {
                    receiver.close();
                    receiver = null;
                }
            }
            // The endpoint moves with the train, and the stored level and position serve the
            // native link check.
            if (receiver != null) receiver.moveTo(level, pos);
            receiverLevel = level;
            receiverPosition = pos;
        }

        private boolean unlocked() {
            // A powered AFN endpoint unlocks at once; otherwise the native redstone link network
            // is checked.
            if (receiver != null && !receiver.closed() && receiver.reception().powered()) return true;
            if (receiverLevel == null || receiverPosition == null || nativeFrequency == null) return false;
            Set<IRedstoneLinkable> links = Create.REDSTONE_LINK_NETWORK_HANDLER.networksIn(receiverLevel)
                    .get(nativeFrequency);
            if (links == null) return false;
            double range = AllConfigs.server().logistics.linkRange.get();
            // Any live link on the native frequency, transmitting above zero within the configured
            // link range of the receiver position, unlocks the timetable.
            return links.stream().anyMatch(link -> link.isAlive() && link.getTransmittedStrength() > 0
                    && link.getLocation().closerThan(receiverPosition, range));
        }
    }
}
