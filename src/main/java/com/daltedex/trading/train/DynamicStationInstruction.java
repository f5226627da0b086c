/*
 * Create schedule instruction that sends a train to a station whose name arrives over the wireless
 * frequency pair set in its two item slots. While the train waits in PRE_TRANSIT, start attaches a
 * ManagedAfnReceiver at the block of the leading point and tracks it in the static WAITING map.
 * Each received payload is read as text and used as a station name to path to. start must run
 * every tick to keep its entry, because afterServerTick closes and drops any receiver whose train
 * did not refresh it that tick or has left this waiting state; serverStopping closes every
 * receiver of the stopping server.
 */
package com.daltedex.trading.train;

import com.daltedex.DalteDex;
import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.network.AFNWirelessPayloadSnapshot;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.ManagedAfnReceiver;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "create_afn")
public final class DynamicStationInstruction extends ScheduleInstruction {
    static final ResourceLocation ID = DalteDex.id("dynamic_station");

    private static final String FREQUENCIES = "DispatchFrequencies";
    private static final String HELP = "create_afn.schedule.dynamic_station.";
    /**
     * Minimum gap, in level game ticks, between two consumed payloads in Waiting.destinationAt, so
     * a name whose path fails is tried again at most once per 20 ticks.
     */
    private static final long RETRY_TICKS = 20;
    /**
     * Keyed by Train object identity rather than equals, and shared by every instance; entries
     * leave only through stopWaiting, afterServerTick and serverStopping.
     */
    private static final Map<Train, Waiting> WAITING = new IdentityHashMap<>();

    private ChannelFrequencyPair frequencies = ChannelFrequencyPair.empty();
    /**
     * Both flags are derived in setFrequencies and not written to NBT; readAdditional recomputes
     * them on load.
     */
    private boolean configured;
    private boolean authenticated;

    @Override
    public ResourceLocation getId() {
        return ID;
    }

    @Override
    public boolean supportsConditions() {
        return true;
    }

    @Override
    public int slotsTargeted() {
        return 2;
    }

    @Override
    public ItemStack getItem(int slot) {
        return switch (slot) {
            case 0 -> frequencies.first();
            case 1 -> frequencies.second();
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Each slot replaces only its own half of the pair; indexes other than 0 and 1 are
        // ignored.
        if (slot == 0) {
            setFrequencies(stack, frequencies.second());
        }
        if (slot == 1) {
            setFrequencies(frequencies.first(), stack);
        }
    }

    private void setFrequencies(ItemStack first, ItemStack second) {
        frequencies = ChannelFrequencyPair.of(first, second);
        configured = AFNChannelApi.isUsable(frequencies);
        // True if either stack is an authenticated board; start then requires the train owner to
        // have read access to the pair.
        authenticated = AFNChannelApi.isAuthenticatedFrequencyBoard(first)
                || AFNChannelApi.isAuthenticatedFrequencyBoard(second);
    }

    @Override
    protected void readAdditional(HolderLookup.Provider registries, CompoundTag tag) {
        // Without the tag the frequencies keep what they held, which is the empty pair on a new
        // instruction. A missing First or Second entry reads as an empty compound, and
        // parseOptional turns that into ItemStack.EMPTY.
        if (!tag.contains(FREQUENCIES)) {
            return;
        }

        CompoundTag slots = tag.getCompound(FREQUENCIES);
        setFrequencies(
                ItemStack.parseOptional(registries, slots.getCompound("First")),
                ItemStack.parseOptional(registries, slots.getCompound("Second")));
    }

    @Override
    protected void writeAdditional(HolderLookup.Provider registries, CompoundTag tag) {
        CompoundTag slots = new CompoundTag();
        // saveOptional lets empty slots round-trip through readAdditional.
        slots.put("First", frequencies.first().saveOptional(registries));
        slots.put("Second", frequencies.second().saveOptional(registries));
        tag.put(FREQUENCIES, slots);
    }

    @Override
    public Pair<ItemStack, Component> getSummary() {
        // The summary asks for setup until the pair is usable.
        return Pair.of(
                AllBlocks.TRACK_STATION.asStack(),
                Component.translatable(configured
                        ? "create_afn.schedule.instruction.dynamic_station"
                        : HELP + "setup"));
    }

    @Override
    public List<Component> getSecondLineTooltip(int slot) {
        return List.of(
                Component.translatable(slot == 0
                        ? "create.logistics.firstFrequency"
                        : "create.logistics.secondFrequency"),
                Component.translatable(HELP + "receive_hint"));
    }

    @Override
    @Nullable
    public DiscoveredPath start(ScheduleRuntime runtime, Level level) {
        Train train = runtime.train;
        // Each early null return gives no path for this call and registers nothing.
        if (!(level instanceof ServerLevel server) || runtime.paused || train.invalid || train.derailed
                || train.graph == null || train.carriages.isEmpty()) {
            return null;
        }

        GlobalStation destination = train.navigation.destination;
        // A destination that is already chosen is re-pathed with no distance limit, before any of
        // the wireless checks.
        if (destination != null) {
            return train.navigation.findPathTo(destination, Double.MAX_VALUE);
        }

        // Listening happens only in PRE_TRANSIT and only with a usable pair.
        if (runtime.state != ScheduleRuntime.State.PRE_TRANSIT || !configured) {
            return null;
        }

        TravellingPoint point = train.carriages.getFirst().getLeadingPoint();
        // The receiver position comes from the leading point of the first carriage; off-edge and
        // inter-dimensional points are skipped.
        if (point.edge == null || point.edge.isInterDimensional()) {
            return null;
        }

        // The dimension of node1 picks the level; a null level means no receiver.
        ServerLevel positionLevel = server.getServer().getLevel(point.node1.getLocation().getDimension());
        if (positionLevel == null) {
            return null;
        }

        BlockPos pos = BlockPos.containing(point.getPosition(train.graph));
        Waiting waiting = WAITING.get(train);
        // An existing entry is reused only if it was made by this instruction with the very same
        // pair object, the same owner and the same level; otherwise the old receiver is closed
        // first. With an authenticated board, a train without an owner, or whose owner cannot read
        // the pair, gets no receiver at all.
        if (waiting == null || !waiting.matches(this, train.owner, positionLevel)) {
            stopWaiting(train);
            if (authenticated
                    && (train.owner == null
                    || !AFNChannelApi.accessFor(frequencies, train.owner).canRead())) {
                return null;
            }

            waiting = new Waiting(train, this, positionLevel, pos);
            WAITING.put(train, waiting);
        } else if (!waiting.receiver.isAt(positionLevel, pos)) {
            // The same receiver follows the train as its block position changes.
            waiting.receiver.moveTo(positionLevel, pos);
        }

        // Set before the conductor check, so the receiver stays attached while the train has no
        // conductor; afterServerTick drops the entry on any tick where this was not updated.
        waiting.lastTick = server.getServer().getTickCount();
        if (!train.hasForwardConductor() && !train.hasBackwardConductor()) {
            return null;
        }

        // Retry timing uses the game time of the position level, while lastTick uses the server
        // tick count.
        String name = waiting.destinationAt(positionLevel.getGameTime());
        return name == null ? null : findDestination(train, name);
    }

    @Nullable
    private static DiscoveredPath findDestination(Train train, String name) {
        GlobalStation current = train.getCurrentStation();
        // A train already at a station with that name gets a zero-length path ending there.
        if (current != null && current.name.equals(name)) {
            return new DiscoveredPath(0, 0, List.of(), current);
        }

        var matches = new ArrayList<GlobalStation>();
        // Every station sharing the name is a candidate and findPathTo chooses among them; no
        // match gives null.
        for (GlobalStation station : train.graph.getPoints(EdgePointType.STATION)) {
            if (station.name.equals(name)) {
                matches.add(station);
            }
        }

        return matches.isEmpty() ? null : train.navigation.findPathTo(matches, Double.MAX_VALUE);
    }

    private static void stopWaiting(Train train) {
        // The entry is removed before its receiver is closed, so the map does not keep closed
        // receivers.
        Waiting waiting = WAITING.remove(train);
        if (waiting != null) {
            waiting.receiver.close();
        }
    }

    @SubscribeEvent
    public static void afterServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Entries of other servers are left alone, so servers sharing this static map do not clear
        // each other's receivers.
        WAITING.entrySet().removeIf(entry -> {
            Waiting waiting = entry.getValue();
            if (waiting.level.getServer() != server) {
                return false;
            }

            Train train = entry.getKey();
            ScheduleRuntime runtime = train.runtime;
            // An entry stays only if start refreshed it on this very tick and the train is still
            // registered under its id as the same object, valid, not derailed, unpaused, in
            // PRE_TRANSIT with no destination, and its current schedule entry is this exact
            // instruction. Example: once the train gets a destination, the following tick closes
            // its receiver.
            boolean active = waiting.lastTick == server.getTickCount()
                    && !train.invalid
                    && !train.derailed
                    && !runtime.paused
                    && runtime.state == ScheduleRuntime.State.PRE_TRANSIT
                    && runtime.schedule != null
                    && runtime.currentEntry < runtime.schedule.entries.size()
                    && runtime.schedule.entries.get(runtime.currentEntry).instruction == waiting.instruction
                    && train.navigation.destination == null
                    && Create.RAILWAYS.trains.get(train.id) == train;
            if (active) {
                return false;
            }

            waiting.receiver.close();
            return true;
        });
    }

    @SubscribeEvent
    public static void serverStopping(ServerStoppingEvent event) {
        // Only receivers of the stopping server are closed and removed; entries of other servers
        // stay.
        WAITING.values().removeIf(waiting -> {
            if (waiting.level.getServer() != event.getServer()) {
                return false;
            }

            waiting.receiver.close();
            return true;
        });
    }

    /**
     * Per-train listening state that keeps the values it was built from, so start can tell when
     * they change.
     */
    private static final class Waiting {
        final DynamicStationInstruction instruction;
        final ChannelFrequencyPair frequencies;
        @Nullable
        final java.util.UUID owner;
        final ServerLevel level;
        final ManagedAfnReceiver receiver;
        /**
         * lastTick is compared with the server tick count, nextAttempt with the level game time.
         */
        int lastTick;
        long nextAttempt;
        @Nullable
        private AFNWirelessValue pending;

        Waiting(Train train, DynamicStationInstruction instruction, ServerLevel level, BlockPos pos) {
            this.instruction = instruction;
            frequencies = instruction.frequencies;
            owner = train.owner;
            this.level = level;
            // The two slot stacks become Create link frequencies, the receiver is tagged with the
            // train id and attached at once, and capturePayload is its callback.
            receiver = new ManagedAfnReceiver(
                    level,
                    pos,
                    Couple.create(
                            RedstoneLinkNetworkHandler.Frequency.of(frequencies.first()),
                            RedstoneLinkNetworkHandler.Frequency.of(frequencies.second())),
                    train.id,
                    this::capturePayload);
            receiver.attach();
        }

        boolean matches(DynamicStationInstruction instruction, @Nullable java.util.UUID owner, ServerLevel level) {
            // Instruction and pair are compared by reference and owner by value, so a null owner
            // matches only a null owner.
            return this.instruction == instruction
                    && frequencies == instruction.frequencies
                    && this.level == level
                    && Objects.equals(this.owner, owner);
        }

        private void capturePayload() {
            // Keeps only the latest present payload; an absent snapshot leaves an earlier pending
            // value in place.
            AFNWirelessPayloadSnapshot snapshot = receiver.payloadSnapshot();
            if (snapshot.present()) {
                pending = snapshot.payload().value();
            }
        }

        @Nullable
        String destinationAt(long tick) {
            // Before nextAttempt nothing is consumed, so a pending payload waits for the retry
            // time.
            if (tick < nextAttempt) {
                return null;
            }

            // A pushed payload is taken first; otherwise the current snapshot is polled, so a
            // value still present there may be read again on a later retry.
            AFNWirelessValue value = pending;
            pending = null;
            if (value == null) {
                AFNWirelessPayloadSnapshot snapshot = receiver.payloadSnapshot();
                if (snapshot.present()) {
                    value = snapshot.payload().value();
                }
            }

            if (value == null) {
                return null;
            }

            // nextAttempt is set even when the name is blank. Example: a value consumed at game
            // time 1000 blocks further attempts until 1020.
            nextAttempt = tick + RETRY_TICKS;
            String name = AFNWirelessValue.asText(value);
            return name.isBlank() ? null : name;
        }
    }
}
