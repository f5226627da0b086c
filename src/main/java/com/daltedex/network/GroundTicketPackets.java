/*
 * Registers and sends the packets that mirror ground ticket piles to clients and carry pile
 * interactions back to the server. Sync goes out either as a single-pile change to every player
 * tracking a chunk or as a paged snapshot to one player, where only the first page has reset set.
 * Received Sync payloads are passed on the main thread to the consumer set by installClient. Use
 * payloads are handled on the server thread by GroundTicketPiles.interact for the sending player.
 */
package com.daltedex.network;

import com.daltedex.DalteDex;
import com.daltedex.ticket.GroundTicketPiles;
import com.daltedex.ticket.TicketFace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Ground ticket pile view sync and use packets. */
public final class GroundTicketPackets {
    /**
     * Upper bound on views per Sync: snapshot splits into pages of this size and read rejects
     * larger counts.
     */
    private static final int PAGE_SIZE = 32;
    /**
     * Defaults to a no-op, so Sync payloads that arrive before installClient are ignored.
     */
    private static Consumer<Sync> receiver = ignored -> {};

    private GroundTicketPackets() {}

    public static void installClient(Consumer<Sync> value) { receiver = value; }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("2");
        registrar.playToClient(Sync.TYPE, Sync.CODEC,
                (payload, context) -> context.enqueueWork(() -> receiver.accept(payload)));
        registrar.playToServer(Use.TYPE, Use.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Only server players are acted on, with the pile id and placing flag from the
            // payload.
            if (context.player() instanceof ServerPlayer player) {
                GroundTicketPiles.interact(player, payload.id(), payload.placing());
            }
        }));
    }

    /**
     * A null view reports that pile removed is gone; otherwise the one view is sent and removed is
     * dropped. reset stays false for single changes.
     */
    public static void change(ServerLevel level, ChunkPos chunk, View view, UUID removed) {
        PacketDistributor.sendToPlayersTrackingChunk(level, chunk,
                new Sync(level.dimension().location(), chunk, false,
                        view == null ? removed : null, view == null ? List.of() : List.of(view)));
    }

    /**
     * Sends nothing for an empty iterator; 70 views go out as pages of 32, 32 and 6, and only the
     * first has reset true.
     */
    public static void snapshot(ServerPlayer player, ChunkPos chunk, Iterator<View> iterator) {
        boolean reset = true;
        while (iterator.hasNext()) {
            List<View> page = new ArrayList<>(PAGE_SIZE);
            while (page.size() < PAGE_SIZE && iterator.hasNext()) page.add(iterator.next());
            PacketDistributor.sendToPlayer(player, new Sync(
                    player.level().dimension().location(), chunk, reset, null, page));
            reset = false;
        }
    }

    public record View(GroundTicketPiles.Location location, TicketFace face, String owner) {}
    public record Sync(ResourceLocation dimension, ChunkPos chunk, boolean reset, UUID removed, List<View> views)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Sync> TYPE =
                new CustomPacketPayload.Type<>(DalteDex.id("ground_ticket_view"));
        private static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC = StreamCodec.of(
                Sync::write, Sync::read);

        private static Sync read(RegistryFriendlyByteBuf buffer) {
            ResourceLocation dimension = buffer.readResourceLocation();
            ChunkPos chunk = new ChunkPos(buffer.readLong());
            boolean reset = buffer.readBoolean();
            // A presence flag precedes the optional UUID, matching write.
            UUID removed = buffer.readBoolean() ? buffer.readUUID() : null;
            int count = buffer.readVarInt();
            // The count is bounded before the list is allocated, so an oversized or negative count
            // throws instead.
            if (count < 0 || count > PAGE_SIZE) throw new IllegalArgumentException("Invalid ground ticket view size");
            List<View> views = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Field order must match write exactly: id, x, y, z, angle, count, scattered.
                GroundTicketPiles.Location location = new GroundTicketPiles.Location(buffer.readUUID(),
                        new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                        buffer.readFloat(), buffer.readVarLong(), buffer.readBoolean());
                // A blank face travels as a single false flag and is rebuilt as TicketFace.BLANK.
                TicketFace face = buffer.readBoolean() ? TicketFace.read(buffer) : TicketFace.BLANK;
                views.add(new View(location, face, buffer.readUtf(256)));
            }
            return new Sync(dimension, chunk, reset, removed, views);
        }

        private static void write(RegistryFriendlyByteBuf buffer, Sync payload) {
            buffer.writeResourceLocation(payload.dimension());
            // ChunkPos is packed into one long and rebuilt by the ChunkPos(long) constructor in
            // read.
            buffer.writeLong(payload.chunk().toLong());
            buffer.writeBoolean(payload.reset());
            buffer.writeBoolean(payload.removed() != null);
            if (payload.removed() != null) buffer.writeUUID(payload.removed());
            // snapshot keeps pages within PAGE_SIZE and change sends at most one view, which keeps
            // this count within read's bound.
            buffer.writeVarInt(payload.views().size());
            for (View view : payload.views()) {
                GroundTicketPiles.Location location = view.location();
                buffer.writeUUID(location.id());
                buffer.writeDouble(location.position().x);
                buffer.writeDouble(location.position().y);
                buffer.writeDouble(location.position().z);
                buffer.writeFloat(location.angle());
                buffer.writeVarLong(location.count());
                buffer.writeBoolean(location.scattered());
                buffer.writeBoolean(!view.face().equals(TicketFace.BLANK));
                if (!view.face().equals(TicketFace.BLANK)) view.face().write(buffer);
                // The 256-character limit matches readUtf(256) in read.
                buffer.writeUtf(view.owner(), 256);
            }
        }

        @Override
        public CustomPacketPayload.Type<Sync> type() { return TYPE; }
    }

    public record Use(UUID id, boolean placing) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Use> TYPE =
                new CustomPacketPayload.Type<>(DalteDex.id("use_ground_ticket"));
        /**
         * Encodes the pile id followed by the placing flag.
         */
        private static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, Use> CODEC = StreamCodec.of(
                (buffer, use) -> { buffer.writeUUID(use.id()); buffer.writeBoolean(use.placing()); },
                buffer -> new Use(buffer.readUUID(), buffer.readBoolean()));
        @Override public CustomPacketPayload.Type<Use> type() { return TYPE; }
    }
}
