/*
 * Defines the four network payloads for quick pager input and their codecs. The client sends
 * either a profile request or a typed mapping. After a per-player rate check, the server answers
 * with the pager's mapping list or the phrases it sent, which reach the client handlers installed
 * beforehand. Bounds are enforced both while decoding and in the record constructors, so oversized
 * lists or strings throw.
 */
package com.daltedex.pager;

import com.daltedex.DalteDex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PagerQuickInputPackets {
	public static final int MAX_KEYS = 2_048;
	/**
	 * Weak keys let an entry go once its player object is no longer referenced elsewhere.
	 */
	private static final Map<ServerPlayer, Budget> BUDGETS = new WeakHashMap<>();
	/**
	 * No-op handlers until install replaces them, so payloads arriving earlier are dropped.
	 */
	private static BiConsumer<UUID, List<String>> clientProfile = (id, mappings) -> {};
	private static BiConsumer<UUID, List<SentPhrase>> clientResult = (id, sent) -> {};

	private PagerQuickInputPackets() {}

	public static void installClientProfile(BiConsumer<UUID, List<String>> handler) {
		clientProfile = handler;
	}

	public static void installClientResult(BiConsumer<UUID, List<SentPhrase>> handler) {
		clientResult = handler;
	}

	public static void requestProfile(UUID pagerId) {
		if (PagerData.valid(pagerId)) PacketDistributor.sendToServer(new ProfileRequest(pagerId));
	}

	/**
	 * An id or mapping that fails validation sends nothing; otherwise the mapping is normalized
	 * before it is sent.
	 */
	public static void send(UUID pagerId, String mapping) {
		if (PagerData.valid(pagerId) && PagerData.validMapping(mapping)) PacketDistributor.sendToServer(new Send(pagerId, PagerData.normalizeMapping(mapping)));
	}

	/**
	 * Every handler defers to enqueueWork so its work runs on the game thread. Result is
	 * registered through a separate registrar created with version "2".
	 */
	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("1");
		registrar.playToClient(Profile.TYPE, Profile.CODEC, (payload, context) -> context.enqueueWork(() -> clientProfile.accept(payload.pagerId(), payload.mappings())));
		event.registrar("2").playToClient(Result.TYPE, Result.CODEC, (payload, context) -> context.enqueueWork(() -> clientResult.accept(payload.pagerId(), payload.sent())));
		registrar.playToServer(ProfileRequest.TYPE, ProfileRequest.CODEC, (payload, context) -> context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) return;
			// When over budget, a reply still goes out with an empty list, which the client shows
			// as having no mappings.
			List<String> keys = takeBudget(player) ? PagerService.mappingKeys(player, payload.pagerId()) : List.of();
			PacketDistributor.sendToPlayer(player, new Profile(payload.pagerId(), keys));
		}));
		registrar.playToServer(Send.TYPE, Send.CODEC, (payload, context) -> context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)) return;
			// When over budget, an empty result is returned, which the client shows as no_match.
			List<SentPhrase> sent = takeBudget(player) ? PagerService.sendMapped(player, payload.pagerId(), payload.mapping()) : List.of();
			PacketDistributor.sendToPlayer(player, new Result(payload.pagerId(), sent));
		}));
	}

	// Allows at most 5 requests per player within a 20 tick window.
	private static boolean takeBudget(ServerPlayer player) {
		// The window is measured in the game time of the player's level. Example: requests at
		// ticks 100 to 104 pass, one at 110 fails, and one at 120 opens a new window. Game time
		// below the window start also restarts it.
		long now = player.serverLevel().getGameTime();
		Budget previous = BUDGETS.get(player);
		if (previous == null || now < previous.start || now - previous.start >= 20L) {
			BUDGETS.put(player, new Budget(now, 1));
			return true;
		}
		if (previous.count >= 5) return false;
		BUDGETS.put(player, new Budget(previous.start, previous.count + 1));
		return true;
	}

	/**
	 * Checks the length prefix before any list is sized from it, so a negative or huge count
	 * throws instead of allocating.
	 */
	private static int count(RegistryFriendlyByteBuf buffer, int maximum) {
		int value = buffer.readVarInt();
		if (value < 0 || value > maximum) throw new IllegalArgumentException("Pager shortcut list is outside bounds");
		return value;
	}

	private record Budget(long start, int count) {}

	public record ProfileRequest(UUID pagerId) implements CustomPacketPayload {
		public static final Type<ProfileRequest> TYPE = new Type<>(DalteDex.id("pager_quick_profile_request"));
		public static final StreamCodec<RegistryFriendlyByteBuf, ProfileRequest> CODEC = new StreamCodec<>() {
			@Override public ProfileRequest decode(RegistryFriendlyByteBuf buffer) { return new ProfileRequest(buffer.readUUID()); }
			@Override public void encode(RegistryFriendlyByteBuf buffer, ProfileRequest payload) { buffer.writeUUID(payload.pagerId()); }
		};
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	public record Profile(UUID pagerId, List<String> mappings) implements CustomPacketPayload {
		public static final Type<Profile> TYPE = new Type<>(DalteDex.id("pager_quick_profile"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Profile> CODEC = new StreamCodec<>() {
			@Override public Profile decode(RegistryFriendlyByteBuf buffer) {
				UUID id = buffer.readUUID();
				int size = count(buffer, MAX_KEYS);
				List<String> mappings = new ArrayList<>(size);
				// Each mapping is read with a 64-char limit; the constructor then checks it with
				// validMapping.
				for (int i = 0; i < size; i++) mappings.add(buffer.readUtf(64));
				return new Profile(id, mappings);
			}
			@Override public void encode(RegistryFriendlyByteBuf buffer, Profile payload) {
				buffer.writeUUID(payload.pagerId());
				buffer.writeVarInt(payload.mappings().size());
				for (String mapping : payload.mappings()) buffer.writeUtf(mapping, 64);
			}
		};
		/**
		 * Runs for both server-built and decoded profiles; List.copyOf also rejects null entries.
		 */
		public Profile {
			mappings = List.copyOf(mappings);
			if (mappings.size() > MAX_KEYS || mappings.stream().anyMatch(mapping -> !PagerData.validMapping(mapping))) throw new IllegalArgumentException("Pager shortcut profile is outside bounds");
		}
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	public record Send(UUID pagerId, String mapping) implements CustomPacketPayload {
		public static final Type<Send> TYPE = new Type<>(DalteDex.id("pager_quick_send"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Send> CODEC = new StreamCodec<>() {
			// Decoding enforces only the 64-char limit on the mapping.
			@Override public Send decode(RegistryFriendlyByteBuf buffer) { return new Send(buffer.readUUID(), buffer.readUtf(64)); }
			@Override public void encode(RegistryFriendlyByteBuf buffer, Send payload) { buffer.writeUUID(payload.pagerId()); buffer.writeUtf(payload.mapping(), 64); }
		};
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	public record Result(UUID pagerId, List<SentPhrase> sent) implements CustomPacketPayload {
		public static final Type<Result> TYPE = new Type<>(DalteDex.id("pager_quick_result"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC = new StreamCodec<>() {
			@Override public Result decode(RegistryFriendlyByteBuf buffer) {
				UUID id = buffer.readUUID();
				int size = count(buffer, 64);
				List<SentPhrase> sent = new ArrayList<>(size);
				// Each entry holds a channel of up to 128 UTF-16 chars, a message of up to 512 and
				// a default name number; SentPhrase then applies tighter code-point limits.
				for (int i = 0; i < size; i++) sent.add(new SentPhrase(buffer.readUtf(128), buffer.readUtf(512), buffer.readVarInt()));
				return new Result(id, sent);
			}
			@Override public void encode(RegistryFriendlyByteBuf buffer, Result payload) {
				buffer.writeUUID(payload.pagerId());
				buffer.writeVarInt(payload.sent().size());
				for (SentPhrase entry : payload.sent()) {
					buffer.writeUtf(entry.channel(), 128);
					buffer.writeUtf(entry.message(), 512);
					buffer.writeVarInt(entry.defaultNameNumber());
				}
			}
		};
		/**
		 * Caps results at 64, the same bound count enforces when decoding.
		 */
		public Result { sent = List.copyOf(sent); if (sent.size() > 64) throw new IllegalArgumentException("Too many pager shortcut results"); }
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/**
	 * Limits are in code points: 64 code points take at most 128 chars and 256 at most 512, which
	 * fit the codec's char limits.
	 */
	public record SentPhrase(String channel, String message, int defaultNameNumber) {
		public SentPhrase {
			if (channel == null || message == null || defaultNameNumber < 0 || defaultNameNumber > 64 || channel.codePointCount(0, channel.length()) > 64 || message.codePointCount(0, message.length()) > 256) {
				throw new IllegalArgumentException("Pager shortcut result is outside bounds");
			}
		}

		public Component displayName() { return PagerData.channelDisplayName(channel, defaultNameNumber); }
	}
}
