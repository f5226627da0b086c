/*
 * Sends start and stop ringtone payloads from the server to clients, either to one player or to
 * players around a block position. register binds the Playback type and codec to a NeoForge
 * registrar with version "1". On the client, each received payload is queued onto the main thread
 * and handed to whatever consumer installClient last set. A stop is not its own packet type: it is
 * a Playback with volume 0 and the "silent" sound id.
 */
package com.daltedex.pager;

import com.daltedex.DalteDex;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-to-client pager ringtone playback packets. */
public final class PagerRingtonePackets {
	/** Range within which players receive a positioned ringtone. */
	private static final double POSITIONAL_HEARING_DISTANCE = 64.0D;
	/**
	 * Client-side hook shared by every received payload; the no-op default means payloads arriving
	 * before installClient are dropped.
	 */
	private static Consumer<Playback> clientPlayback = ignored -> {};

	private PagerRingtonePackets() {}

	/**
	 * Replaces any earlier handler, so only one consumer receives playback at a time.
	 */
	public static void installClient(Consumer<Playback> handler) { clientPlayback = handler; }

	/**
	 * Uses the four-argument constructor, so the payload's position is null and the codec sends no
	 * position.
	 */
	public static void play(ServerPlayer player, UUID pager, UUID channel, SoundEvent sound, int volume) {
		PacketDistributor.sendToPlayer(player, new Playback(pager, channel, sound.getLocation(), volume));
	}

	public static void stop(ServerPlayer player, UUID pager, UUID channel) {
		// A silent volume-zero packet tells the client to stop the ringtone.
		PacketDistributor.sendToPlayer(player, new Playback(pager, channel, DalteDex.id("silent"), 0));
	}

	/**
	 * Targets the block's centre, e.g. block (10, 64, -3) becomes (10.5, 64.5, -2.5); only players
	 * within 64 blocks of that point receive it, and the null excluded player means nobody is
	 * skipped.
	 */
	public static void playAt(ServerLevel level, BlockPos position, UUID pager, UUID channel,
			SoundEvent sound, int volume) {
		PacketDistributor.sendToPlayersNear(level, null, position.getX() + 0.5D, position.getY() + 0.5D,
				position.getZ() + 0.5D, POSITIONAL_HEARING_DISTANCE,
				new Playback(pager, channel, sound.getLocation(), volume, position));
	}

	/**
	 * Reaches every player in the dimension rather than only those within 64 blocks, so a player
	 * who heard playAt and then moved away still gets the stop.
	 */
	public static void stopAt(ServerLevel level, BlockPos position, UUID pager, UUID channel) {
		PacketDistributor.sendToPlayersInDimension(level,
				new Playback(pager, channel, DalteDex.id("silent"), 0, position));
	}

	public record Playback(UUID pager, UUID channel, ResourceLocation sound, int volume,
										BlockPos position) implements CustomPacketPayload {
		public Playback(UUID pager, UUID channel, ResourceLocation sound, int volume) {
			this(pager, channel, sound, volume, null);
		}
		public static final Type<Playback> TYPE = new Type<>(DalteDex.id("pager_ringtone"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Playback> CODEC =
				new StreamCodec<RegistryFriendlyByteBuf, Playback>() {
					@Override public Playback decode(RegistryFriendlyByteBuf buffer) {
						UUID pager = buffer.readUUID();
						UUID channel = buffer.readUUID();
						ResourceLocation sound = buffer.readResourceLocation();
						// Volume travels as one byte and is read back unsigned, so only 0 to 255
						// survive, e.g. 300 arrives as 44.
						int volume = buffer.readUnsignedByte();
						// The boolean flag written before the optional position must be read in
						// the same order encode writes it.
						BlockPos position = buffer.readBoolean() ? buffer.readBlockPos() : null;
						return new Playback(pager, channel, sound, volume, position);
					}
					@Override public void encode(RegistryFriendlyByteBuf buffer, Playback value) {
						buffer.writeUUID(value.pager());
						buffer.writeUUID(value.channel());
						buffer.writeResourceLocation(value.sound());
						buffer.writeByte(value.volume());
						buffer.writeBoolean(value.position() != null);
						if (value.position() != null) buffer.writeBlockPos(value.position());
					}
				};
		@Override public CustomPacketPayload.Type<Playback> type() { return TYPE; }
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		event.registrar("1")
				.playToClient(Playback.TYPE, Playback.CODEC,
						(payload, context) -> context.enqueueWork(() -> clientPlayback.accept(payload)));
	}
}
