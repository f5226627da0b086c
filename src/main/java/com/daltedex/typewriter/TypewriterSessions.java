/*
 * Tracks at most one live typing session per server player and turns the client's key events into
 * wireless link transmissions. Using the item either toggles a session or opens the binding menu.
 * The server announces each change with a View packet carrying the session token, and Input
 * packets must echo that token. Bindings are read lazily from the item-data snapshot taken when
 * the session starts. Each transmitting key owns a ManagedAfnTransmitter, which the tick handler
 * moves with the player and closes once the key goes idle. Every path that ends a session closes
 * its transmitters.
 */
package com.daltedex.typewriter;

import com.daltedex.network.AFNWirelessPayload;
import com.daltedex.network.AFNWirelessValue;
import com.daltedex.network.ManagedAfnTransmitter;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "create_afn")
public final class TypewriterSessions {
    /**
     * Keyed by the player object itself. Whenever an entry is removed, close() must follow so its
     * transmitters stop.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new HashMap<>();

    private static final class Session {
        /**
         * This random 64-bit token goes to the client in View and also forms the high half of the
         * per-key UUID built for channel payloads.
         */
        final long token = UUID.randomUUID().getLeastSignificantBits();
        final InteractionHand hand;
        final ItemStack item;
        final ServerLevel level;
        final KeySignals signals = new KeySignals();
        final Map<Integer, ManagedAfnTransmitter> actors = new HashMap<>();
        final Map<Integer, TypewriterKeys.Binding> bindings = new HashMap<>();
        /**
         * Bindings are read from this snapshot taken at session start, not from the live item.
         */
        final CompoundTag original;

        Session(ServerPlayer p, InteractionHand hand) {
            this.hand = hand; level = p.serverLevel(); item = p.getItemInHand(hand);
            original = TypewriterKeys.data(item);
        }

        /**
         * Uses reference equality: the session survives only while the same ItemStack object stays
         * in that hand, the player stays in the same level with no other container open, and
         * TypewriterKeys.data still returns the exact object captured at start.
         */
        boolean valid(ServerPlayer p) {
            return p.isAlive() && !p.isSpectator() && !p.isRemoved() &&
                p.serverLevel() == level && p.getItemInHand(hand) == item &&
                p.containerMenu == p.inventoryMenu && TypewriterKeys.data(item) == original;
        }

        void close() { actors.values().forEach(ManagedAfnTransmitter::close); }
    }

    /**
     * Using the same hand again without edit, while a valid session exists, closes that session
     * and sends OFF. With edit, any existing session is closed and sent OFF, then the menu opens
     * and no new session starts. In all other cases a new session with a fresh token replaces the
     * old one, which is closed without its own OFF packet.
     */
    static void use(ServerPlayer player, InteractionHand hand, boolean edit) {
        Session last = SESSIONS.remove(player);
        if (last != null) {
            last.close();
            if (!edit && last.hand == hand && last.valid(player)) {
                view(player, last, TypewriterPackets.State.OFF);
                return;
            }
        }
        if (edit) {
            if (last != null) view(player, last, TypewriterPackets.State.OFF);
            TypewriterMenu.open(player, hand);
            return;
        }
        Session s = new Session(player, hand);
        SESSIONS.put(player, s);
        view(player, s, TypewriterPackets.State.ACTIVE);
    }

    private static void view(ServerPlayer p, Session s, TypewriterPackets.State state) {
        PacketDistributor.sendToPlayer(p, new TypewriterPackets.View(s.token, s.hand, state));
    }

    static void input(ServerPlayer p, TypewriterPackets.Input input) {
        Session s = SESSIONS.get(p);
        // Packets from an older session, or sent after the session has ended, fail this token
        // check and are ignored.
        if (s == null || s.token != input.session()) return;
        // key -1 ends the session
        if (input.key() == -1) {
            SESSIONS.remove(p); s.close(); view(p, s, TypewriterPackets.State.OFF); return;
        }
        int key = input.key();
        if (!s.valid(p) || !TypewriterKeys.supported(key)) return;
        // Each key's binding is read once per session and then cached, so the same snapshot
        // answers every later press of that key.
        var binding = s.bindings.computeIfAbsent(key, k -> TypewriterKeys.read(s.original, k, p.registryAccess()));
        if (!binding.assigned() || binding.mode() == TypewriterKeys.Mode.BYPASS) return;
        // KeySignals turns raw down and up events into edges according to the binding mode. A NONE
        // edge is ignored, OFF sets an existing transmitter to strength zero, and any other edge
        // goes on to transmit.
        var edge = s.signals.input(key, binding.mode(), input.down());
        if (edge == KeySignals.Edge.NONE) return;
        if (edge == KeySignals.Edge.OFF) {
            var actor = s.actors.get(key);
            if (actor != null) actor.setTransmission(0, null);
            return;
        }
        AFNWirelessPayload payload = null;
        // A channel binding carries text. The payload id combines the session token and the key,
        // so each key in a session gets its own id. If the constructor rejects the text, the press
        // is dropped before any transmitter is created.
        if (binding.mode() == TypewriterKeys.Mode.CHANNEL) {
            try {
                payload = new AFNWirelessPayload(p.getUUID(), new UUID(s.token, key), 0L,
                    new AFNWirelessValue.Text(binding.text()));
            } catch (IllegalArgumentException invalid) {
                return;
            }
        }
        // The transmitter is created on a key's first transmitting edge, at the player's current
        // position and on the binding's two frequencies, and is attached before use. Later presses
        // reuse it until tick closes it.
        ManagedAfnTransmitter actor = s.actors.computeIfAbsent(key, k -> {
            var tx = new ManagedAfnTransmitter(p.serverLevel(), p.blockPosition(),
                Couple.create(RedstoneLinkNetworkHandler.Frequency.of(binding.first()),
                    RedstoneLinkNetworkHandler.Frequency.of(binding.second())));
            tx.attach(); return tx;
        });
        actor.setTransmission(binding.strength(), payload);
    }

    static void edit(ServerPlayer player, TypewriterPackets.Edit edit) {
        if (player.containerMenu instanceof TypewriterMenu menu && menu.token == edit.session())
            finishEdit(player, menu, menu.save(player, edit));
    }

    /**
     * Saved is sent for both outcomes so the client screen always gets a reply. Marking the
     * inventory and broadcasting run only for accepted edits.
     */
    static void finishEdit(ServerPlayer player, TypewriterMenu menu, boolean accepted) {
        if (accepted) {
            player.getInventory().setChanged();
            menu.broadcastChanges();
            // resync the offhand slot to the client
            if (menu.hand == InteractionHand.OFF_HAND)
                player.connection.send(new ClientboundContainerSetSlotPacket(-2, 0, 40, player.getOffhandItem()));
        }
        PacketDistributor.sendToPlayer(player, new TypewriterPackets.Saved(menu.token, accepted));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Removing through the iterator lets invalid sessions be dropped inside the loop.
        Iterator<Map.Entry<ServerPlayer, Session>> it = SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next(); ServerPlayer p = entry.getKey(); Session s = entry.getValue();
            if (!s.valid(p)) {
                it.remove(); s.close();
                // A disconnected player gets no OFF packet, but the session is still closed.
                if (!p.hasDisconnected()) view(p, s, TypewriterPackets.State.OFF);
                continue;
            }
            s.actors.entrySet().removeIf(e -> {
                var actor = e.getValue();
                // A transmitter is released once its key is no longer active and it has nothing
                // pending. Otherwise it is moved to the player's current level and position.
                if (!s.signals.active(e.getKey()) && !actor.hasPendingTransmission()) {
                    actor.close(); return true;
                }
                actor.moveTo(p.serverLevel(), p.blockPosition());
                return false;
            });
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The session is removed and closed without sending an OFF packet.
        Session s = SESSIONS.remove(event.getEntity());
        if (s != null) s.close();
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Every session is closed before the map is emptied, so each transmitter is released on
        // shutdown.
        SESSIONS.values().forEach(Session::close);
        SESSIONS.clear();
    }

    private TypewriterSessions() {}
}
