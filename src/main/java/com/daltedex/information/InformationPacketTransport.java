/*
 * Moves large custom payloads from the create_afn namespace in size-limited fragments and rebuilds
 * incoming fragments into payloads. On the server thread, enqueue encodes a payload into its
 * connection's outgoing queue and puts that connection on a round-robin deque. The post-tick
 * handler drains those queues as Fragment packets, within a total per-tick byte budget and a
 * per-connection allowance. State for each server is created lazily, closed per player on logout
 * and dropped when the server stops. Clients are sent the allowance and threshold at login and
 * whenever the server config reloads.
 */
package com.daltedex.information;

import com.daltedex.DalteDex;
import com.daltedex.client.InformationPacketClient;
import com.daltedex.remote.AFNRemoteConfig;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class InformationPacketTransport {
	/**
	 * Keyed by server identity; enqueue moves to the server thread before it reads or writes this
	 * map.
	 */
	private static final Map<MinecraftServer, ServerTransfers> SERVERS = new IdentityHashMap<>();

	private InformationPacketTransport() {
	}

	public static void register(IEventBus bus) {
		bus.addListener(InformationPacketTransport::registerPayloads);
		bus.addListener(InformationPacketTransport::configChanged);
		NeoForge.EVENT_BUS.addListener(InformationPacketTransport::tick);
		NeoForge.EVENT_BUS.addListener(InformationPacketTransport::stop);
		NeoForge.EVENT_BUS.addListener(InformationPacketTransport::login);
		NeoForge.EVENT_BUS.addListener(InformationPacketTransport::logout);
	}

	/**
	 * Returns true when the transport has taken the payload: queued, scheduled, or dropped for a
	 * disconnected player. Returns false when the caller should send it the normal way. Off-thread
	 * calls only check candidate, then repeat on the server thread and send directly if the
	 * payload is rejected there, so it still goes out.
	 */
	public static boolean enqueue(ServerPlayer player, CustomPacketPayload payload) {
		MinecraftServer server = player.getServer();
		if (!server.isSameThread()) {
			if (!candidate(payload))
				return false;
			server.execute(() -> {
				if (!enqueue(player, payload))
					PacketDistributor.sendToPlayer(player, payload);
			});
			return true;
		}
		ServerTransfers state = SERVERS.get(server);
		Peer existing = state == null ? null : state.peers.get(player.connection);
		// A payload below the candidate size still goes through the queue when its topic is
		// already pending in this peer's outgoing queue.
		if (!candidate(payload) && (existing == null || !existing.outgoing.contains(InformationPacketCodecs.topic(payload))))
			return false;
		if (player.hasDisconnected())
			return true;
		if (state == null) {
			state = new ServerTransfers();
			SERVERS.put(server, state);
		}
		Peer peer = state.peers.computeIfAbsent(player.connection, ignored -> new Peer());
		boolean queued = encode(peer.outgoing, payload, PacketFlow.CLIENTBOUND, player.registryAccess());
		// The membership set keeps a connection from appearing in the deque more than once.
		if (queued && state.membership.add(player.connection))
			state.active.addLast(player.connection);
		return queued;
	}

	public static boolean candidate(CustomPacketPayload payload) {
		return candidate(payload, InformationFlowConfig.shortMessageBytes());
	}

	public static boolean candidate(CustomPacketPayload payload, int threshold) {
		if (payload == null || !payload.type().id().getNamespace().equals("create_afn"))
			return false;
		// This estimate is a cheap filter; encode checks the exact size. With a threshold of 1024
		// the estimate must reach 256, and any threshold below 4 gives a floor of 1.
		return InformationPacketCodecs.estimate(payload) >= Math.max(1, threshold / 4);
	}

	public static boolean encode(InformationPacketQueue queue, CustomPacketPayload payload, PacketFlow flow, RegistryAccess registries) {
		return encode(queue, payload, flow, registries, InformationFlowConfig.shortMessageBytes());
	}

	/**
	 * Encodes into a fresh buffer and returns false when no codec exists for this id and flow. An
	 * encoding smaller than threshold is refused unless its topic is already queued. On success
	 * the queue keeps the buffer; on every other exit the finally block releases it.
	 */
	public static boolean encode(InformationPacketQueue queue, CustomPacketPayload payload, PacketFlow flow,
			RegistryAccess registries, int threshold) {
		StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
				InformationPacketCodecs.codec(payload.type().id(), flow);
		if (codec == null)
			return false;
		RegistryFriendlyByteBuf buffer = RegistryFriendlyByteBuf.decorator(registries)
				.apply(Unpooled.buffer());
		boolean queued = false;
		try {
			codec.encode(buffer, payload);
			Object topic = InformationPacketCodecs.topic(payload);
			if (buffer.readableBytes() < threshold && !queue.contains(topic))
				return false;
			queue.add(payload.type().id(), InformationPacketCodecs.key(payload), topic, buffer);
			queued = true;
			return true;
		} finally {
			if (!queued)
				buffer.release();
		}
	}

	private static void registerPayloads(RegisterPayloadHandlersEvent event) {
		var registrar = event.registrar("1");
		// Fragments travel both ways, and handling runs through enqueueWork. On the server,
		// per-connection state is created on the first fragment received.
		registrar.playBidirectional(Fragment.TYPE, Fragment.CODEC, (fragment, context) -> context.enqueueWork(() -> {
			if (context.flow() == PacketFlow.SERVERBOUND) {
				ServerPlayer player = (ServerPlayer) context.player();
				ServerTransfers state = SERVERS.computeIfAbsent(player.getServer(), ignored -> new ServerTransfers());
				Peer peer = state.peers.computeIfAbsent(player.connection, ignored -> new Peer());
				receive(peer.incoming, fragment, context, player.getServer().getTickCount());
			} else {
				InformationPacketClient.receive(fragment, context);
			}
		}));
		registrar.playToClient(Settings.TYPE, Settings.CODEC, (settings, context) -> context.enqueueWork(() ->
				InformationPacketClient.configure(settings.bytes(), settings.threshold())));
	}

	/**
	 * accept returns null until every part of the transfer has arrived, with size capped by
	 * maximumBytes for that type and flow. Any RuntimeException, including bytes left after
	 * decoding or a failure in handle, clears the assembly and disconnects the sender.
	 */
	public static void receive(InformationPacketQueue.Assembly assembly, Fragment fragment, IPayloadContext context, long tick) {
		try {
			InformationPacketQueue.Part part = fragment.part();
			ByteBuf bytes = assembly.accept(part, context.flow(), tick,
					InformationPacketCodecs.maximumBytes(part.type(), context.flow()));
			if (bytes == null)
				return;
			try {
				RegistryFriendlyByteBuf wire = RegistryFriendlyByteBuf.decorator(context.player().registryAccess()).apply(bytes);
				CustomPacketPayload payload = InformationPacketCodecs.codec(part.type(), context.flow()).decode(wire);
				if (wire.isReadable())
					throw new IllegalArgumentException("Trailing AFN information data");
				context.handle(payload);
			} finally {
				bytes.release();
			}
		} catch (RuntimeException invalid) {
			assembly.clear();
			context.disconnect(Component.translatable("disconnect.create_afn.information_transfer"));
			DalteDex.LOGGER.debug("Rejected AFN information transfer", invalid);
		}
	}

	/**
	 * Only connections queued at the start of the tick are visited, so one re-added during the
	 * loop waits for the next tick. Connections not reached stay at the head of the deque. For
	 * example, a budget of 100000 and an allowance of 30000 give 30000, 30000, 30000 and then
	 * 10000 if each drain uses its full share.
	 */
	private static void tick(ServerTickEvent.Post event) {
		ServerTransfers state = SERVERS.get(event.getServer());
		if (state == null)
			return;
		int initial = state.active.size();
		long remaining = InformationFlowConfig.wireBytes();
		for (int i = 0; i < initial && remaining > 0L; ++i) {
			ServerGamePacketListenerImpl connection = state.active.removeFirst();
			state.membership.remove(connection);
			Peer peer = state.peers.get(connection);
			// A deque entry whose peer was already removed is skipped and not requeued.
			if (peer == null)
				continue;
			ServerPlayer player = connection.getPlayer();
			if (player.hasDisconnected()) {
				peer.close();
				state.peers.remove(connection);
				continue;
			}
			long allowance = Math.min(remaining, InformationFlowConfig.connectionBytes());
			remaining -= peer.outgoing.drain(allowance,
					part -> PacketDistributor.sendToPlayer(player, new Fragment(part)));
			if (!peer.outgoing.empty() && state.membership.add(connection))
				state.active.addLast(connection);
		}
		// Every 100 ticks, incomplete incoming assemblies are expired against the current tick
		// count.
		if (event.getServer().getTickCount() % 100 == 0) {
			for (Peer peer : state.peers.values())
				peer.incoming.expire(event.getServer().getTickCount());
		}
	}

	private static void stop(ServerStoppedEvent event) {
		ServerTransfers state = SERVERS.remove(event.getServer());
		if (state != null)
			state.peers.values().forEach(Peer::close);
	}

	private static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			PacketDistributor.sendToPlayer(player, new Settings(InformationFlowConfig.connectionBytes(),
					InformationFlowConfig.shortMessageBytes()));
	}

	private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		ServerTransfers state = SERVERS.get(player.getServer());
		if (state == null)
			return;
		Peer peer = state.peers.remove(player.connection);
		if (peer != null)
			peer.close();
		// The deque is scanned only when the connection is a member, since membership mirrors it.
		if (state.membership.remove(player.connection))
			state.active.removeIf(candidate -> candidate == player.connection);
	}

	/**
	 * Only a reload of the server spec is acted on, and the new settings are sent from the server
	 * thread.
	 */
	private static void configChanged(ModConfigEvent event) {
		if (event.getConfig().getSpec() != AFNRemoteConfig.SERVER_SPEC)
			return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server != null && server.isRunning())
			server.execute(() -> PacketDistributor.sendToAllPlayers(new Settings(
					InformationFlowConfig.connectionBytes(), InformationFlowConfig.shortMessageBytes())));
	}

	public record Fragment(InformationPacketQueue.Part part) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Fragment> TYPE = new Type<>(DalteDex.id("information_fragment"));
		/**
		 * Wire order: transfer id, type id, total, offset, bytes. Decoding caps the byte array at
		 * 65536.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Fragment> CODEC = StreamCodec.of((buffer, value) -> {
			InformationPacketQueue.Part part = value.part();
			buffer.writeVarLong(part.transfer());
			buffer.writeResourceLocation(part.type());
			buffer.writeVarInt(part.total());
			buffer.writeVarInt(part.offset());
			buffer.writeByteArray(part.bytes());
		}, buffer -> new Fragment(new InformationPacketQueue.Part(
				buffer.readVarLong(), buffer.readResourceLocation(), buffer.readVarInt(),
				buffer.readVarInt(), buffer.readByteArray(65536))));

		@Override
		public Type<Fragment> type() {
			return TYPE;
		}
	}

	public record Settings(long bytes, int threshold) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Settings> TYPE = new Type<>(DalteDex.id("information_flow_settings"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Settings> CODEC = StreamCodec.of((buffer, value) -> {
			buffer.writeVarLong(value.bytes());
			buffer.writeVarInt(value.threshold());
		}, buffer -> new Settings(buffer.readVarLong(), buffer.readVarInt()));

		/**
		 * This check also runs while decoding, so a Settings packet with a zero or negative value
		 * fails to read.
		 */
		public Settings {
			if (bytes < 1L || threshold < 1)
				throw new IllegalArgumentException("Invalid information-flow settings");
		}

		@Override
		public Type<Settings> type() {
			return TYPE;
		}
	}

	/**
	 * Holds one connection's outgoing queue and its incoming reassembly state; close empties both.
	 */
	private static final class Peer {
		final InformationPacketQueue outgoing = new InformationPacketQueue();
		final InformationPacketQueue.Assembly incoming = new InformationPacketQueue.Assembly();

		void close() {
			outgoing.close();
			incoming.clear();
		}
	}

	private static final class ServerTransfers {
		final Map<ServerGamePacketListenerImpl, Peer> peers = new IdentityHashMap<>();
		/**
		 * Round-robin order of connections with pending outgoing data.
		 */
		final ArrayDeque<ServerGamePacketListenerImpl> active = new ArrayDeque<>();
		/**
		 * Identity set mirroring active, for constant-time membership checks.
		 */
		final Set<ServerGamePacketListenerImpl> membership = Collections.newSetFromMap(new IdentityHashMap<>());
	}
}
